/*
 * Pairs a country's name and flag with its node list; SelectCountryActivity copies the name and
 * flag into every CountryIPBean built from these nodes.
 */
package com.pritelin.base.bean;

import java.io.Serializable;
import java.util.List;

/** One country of a server group. */
public class ServersBean implements Serializable {

    private String countryflag;
    private String countryname;
    private List<ServersData> data;

    public String getCountryflag() {
        return countryflag;
    }

    public String getCountryname() {
        return countryname;
    }

    public List<ServersData> getData() {
        return data;
    }
}
