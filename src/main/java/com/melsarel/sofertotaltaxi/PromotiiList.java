/*
 * Holds the eight strings of one promotion row shown by PromotiiListAdapter; am_castigat is
 * compared with "da" to choose the row's styling.
 */
package com.melsarel.sofertotaltaxi;

public class PromotiiList {
    public String data;
    public String adresa;
    public String castigator_indicativ;
    public String castigator_distanta;
    public String castigator_tip;
    public String eu_distanta;
    public String eu_tip;
    public String am_castigat;

    public PromotiiList(String data,String adresa,String castigator_indicativ,String castigator_distanta,String castigator_tip,String eu_distanta,String eu_tip,String am_castigat){
        this.data=data;
        this.adresa=adresa;
        this.castigator_indicativ=castigator_indicativ;
        this.castigator_distanta=castigator_distanta;
        this.castigator_tip=castigator_tip;
        this.eu_distanta=eu_distanta;
        this.eu_tip=eu_tip;
        this.am_castigat=am_castigat;
    }
}
