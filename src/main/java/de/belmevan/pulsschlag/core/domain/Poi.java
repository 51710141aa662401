/*
 * Read-only place record that Jackson fills straight into its annotated private fields. There are
 * no setters, unknown JSON keys are skipped, and the object can be put into a Bundle or Intent as
 * a Serializable.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A place a document is posted at. Its tag is the normalized tag of the place's feed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Poi implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("address")
    private String address;

    @JsonProperty("tag")
    private String tag;

    @JsonProperty("latitude")
    private Double latitude;

    @JsonProperty("longitude")
    private Double longitude;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getTag() {
        return tag;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Falls back to an empty string for a missing name, so a view that shows the object never
        // displays the text "null".
        return name == null ? "" : name;
    }
}
