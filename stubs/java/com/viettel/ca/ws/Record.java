// Stand-in for the provider's generated SOAP client type (the real one can't be had).
package com.viettel.ca.ws;

public class Record {

    private String type;
    private String name;

    public Record() {
    }

    public Record(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Record{type='" + type + "', name='" + name + "'}";
    }
}
