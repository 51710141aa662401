/*
 * A category mapped from JSON, with an id and a name; equality and hash go by the id, so instances
 * from different responses with the same id count as one.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Categories are the same when their ids are (a reloaded list holds new instances). */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Category)) {
            return false;
        }
        Long otherId = ((Category) other).id;
        // With a null id, a category equals only itself, and only when the other's id is null as
        // well.
        return id != null ? id.equals(otherId) : otherId == null && this == other;
    }

    @Override
    public int hashCode() {
        // Uses the identity hash for a null id, which matches equals treating such an instance as
        // equal only to itself.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns the name, or an empty string instead of null, so a caller that displays or
        // concatenates it never sees "null".
        return name == null ? "" : name;
    }
}
