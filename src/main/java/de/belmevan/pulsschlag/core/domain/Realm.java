/*
 * Named location with coordinates, read from JSON by Jackson; in code only the id can be set,
 * through a chain that starts at Builder.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Realm implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("latitude")
    private Double latitude;

    @JsonProperty("longitude")
    private Double longitude;

    /**
     * Returns a new empty realm, so a realm known only by its id can be made in code, e.g.
     * Realm.Builder().setId(4L); name and coordinates stay null.
     */
    public static Realm Builder() {
        return new Realm();
    }

    public Long getId() {
        return id;
    }

    public Realm setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /** Shown by the list adapters of the realm choice. */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
