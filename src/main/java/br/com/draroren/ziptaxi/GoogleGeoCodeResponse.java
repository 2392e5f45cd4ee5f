/*
 * Plain field holder shaped like a geocoding JSON reply. Its field and class names match the JSON
 * keys so that a mapper filling fields by name can populate it. Each result carries address
 * components and a geometry whose coordinates are strings.
 */
package br.com.draroren.ziptaxi;

public class GoogleGeoCodeResponse {
    public String status;    
    public results[] results;  
    
    public class results {
    	public String formatted_address;  
        public address_component[] address_components;
        public geometry geometry;
        public String[] types;
    }
    public class address_component {
        public String long_name;
        public String short_name;
        public String[] types;
     }
    public class geometry {
        public location location;
        public String location_type;
        public bounds viewport;
        public bounds bounds;
    }
    public class location {
        public String lat;
        public String lng;
    }
    public class bounds {
        public location northeast;
        public location southwest;
    }

}
