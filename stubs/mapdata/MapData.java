// Builds the offline map archive that the stand-in server hands out at R.string.map_url:
// harta.zip holds the mapsforge map file (R.string.map_name) and the GraphHopper graph, both
// made from the hand-made OSM extract sibiu.osm. Run from the repository root:
//   mvn -q -f stubs/mapdata/pom.xml compile exec:java
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mapsforge.map.writer.model.MapWriterConfiguration;
import org.mapsforge.map.writer.model.ZoomIntervalConfiguration;
import org.mapsforge.map.writer.osmosis.MapFileWriterTask;
import org.openstreetmap.osmosis.core.task.v0_6.Sink;
import org.openstreetmap.osmosis.xml.common.CompressionMethod;
import org.openstreetmap.osmosis.xml.v0_6.XmlReader;

public class MapData {
    public static void main(String[] args) throws Exception {
        File here = new File("stubs/mapdata");
        File osm = new File(here, "sibiu.osm");
        File out = new File(here, "build");
        for (File f : out.exists() ? out.listFiles() : new File[0]) f.delete();
        out.mkdirs();

        MapWriterConfiguration config = new MapWriterConfiguration();
        config.addOutputFile(new File(out, "sibiu.map").getPath());
        config.setWriterVersion("mapsforge-map-writer-0.4.1");
        config.setFileSpecificationVersion(3);
        config.loadTagMappingFile(null);
        config.addBboxConfiguration("45.7890,24.1420,45.8010,24.1580");
        config.setZoomIntervalConfiguration(ZoomIntervalConfiguration.getStandardConfiguration());
        config.setDataProcessorType("ram");
        config.addEncodingChoice("auto");
        config.setSimplification(0);
        config.setBboxEnlargement(20);
        config.setComment("Sibiu, hand-made extract");
        config.setDate(0);
        config.setPolygonClipping(true);
        config.setWayClipping(true);
        config.validate();
        // The task's constructor is the osmosis plug-in's; this runs it without osmosis' launcher.
        Constructor<MapFileWriterTask> task = MapFileWriterTask.class.getDeclaredConstructor(MapWriterConfiguration.class);
        task.setAccessible(true);
        XmlReader reader = new XmlReader(osm, false, CompressionMethod.None);
        reader.setSink((Sink) task.newInstance(config));
        reader.run();

        GraphHopper hopper = new GraphHopperOSM().forDesktop();
        hopper.setDataReaderFile(osm.getPath());
        hopper.setGraphHopperLocation(out.getPath());
        hopper.setEncodingManager(EncodingManager.create("car"));
        hopper.importOrLoad();
        hopper.close();

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(here, "harta.zip")))) {
            for (File f : out.listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        }
        // osmosis leaves threads behind that would keep the build waiting
        System.exit(0);
    }
}
