/*
 * Tag with id, display name and normalized form, read from JSON or built in code through the
 * Builder chain. Each setter returns the same instance, and unknown JSON keys are ignored.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    /* the name in the form the server filters by (by_tag) */
    @JsonProperty("normalized")
    private String normalized;

    /**
     * Starts an empty tag; fields not set stay null, and toString then gives an empty string.
     */
    public static Tag Builder() {
        return new Tag();
    }

    public Long getId() {
        return id;
    }

    public Tag setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Changing only the name leaves normalized as it was; the two are set independently.
     */
    public Tag setName(String name) {
        this.name = name;
        return this;
    }

    public String getNormalized() {
        return normalized;
    }

    public Tag setNormalized(String normalized) {
        this.normalized = normalized;
        return this;
    }

    /** Shown by the list adapters and the tag input. */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
