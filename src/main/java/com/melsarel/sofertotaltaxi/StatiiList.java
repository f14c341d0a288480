package com.melsarel.sofertotaltaxi;

/**
 * Holds one station row. Every field keeps the string received from the server, and no parsing or
 * checks are done.
 */
public class StatiiList {
    private String numestatie;
    private String distanta;
    private String masini;
    private String masini_in_statie;
    private String in_statie;

    // Constructor
    public StatiiList() {

    }

    // Constructor
    public StatiiList(String nume, String dist, String masini, String in_statie, String masini_in_statie) {

        // in_statie comes before masini_in_statie in the parameters. Keep that order when calling,
        // since both are strings.
        this.numestatie = nume;
        this.distanta = dist;
        this.masini = masini;
        this.in_statie = in_statie;
        this.masini_in_statie = masini_in_statie;

    }

    // Get nume statie
    public String getStatie() {
        return this.numestatie;
    }

    // Get distanta statie
    public String getDistanta() {
        return this.distanta;
    }

    // Get masini statie
    public String getMasini() {
        return this.masini;
    }

    // Get in statie
    public String getInStatie() {
        return this.in_statie;
    }

    // Get masini in statie
    public String getMasiniInStatie() {
        return this.masini_in_statie;
    }

    // Set nume statie
    public void setStatie(String nume) {
        this.numestatie = nume;
    }

    // Set dist statie
    public void setDistanta(String dist) {
        this.distanta = dist;
    }

    // Set masini
    public void setMasini(String mas) {
        this.masini = mas;
    }

    // Set in statie
    public void setInStatie(String in_stati) {
        this.in_statie = in_stati;
    }

    // Set masini in statie
    public void setMasiniInStatie(String mas_in_stati) {
        this.masini_in_statie = mas_in_stati;
    }
}
