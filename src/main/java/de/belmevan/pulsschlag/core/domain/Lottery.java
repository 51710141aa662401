/*
 * The settings of a lottery read from JSON: its type, the participant data it requires, its expiry
 * and, depending on the type, a question with answers or a tag. Everything is read-only. isExpired
 * compares against the current time on every call.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.types.LotteryType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A lottery attached to a (sponsored) document: how it is entered, what a participant must give
 * (address, birth date, accepted terms) and until when.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Lottery implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    /**
     * Read by Jackson into LotteryType from the "type" value.
     */
    @JsonProperty("type")
    private LotteryType type;

    /**
     * The requirement flags are false when the JSON omits them.
     */
    @JsonProperty("requires_address")
    private boolean requiresAddress;

    @JsonProperty("requires_birth_date")
    private boolean requiresBirthDate;

    @JsonProperty("requires_terms")
    private boolean requiresTerms;

    /* the end of the lottery; none means it does not expire */
    @JsonProperty("expiry")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date expiry;

    /* QUESTION: the question and the answers to pick from */
    @JsonProperty("question")
    private String question;

    /**
     * Starts empty, so a lottery without answers gives an empty list rather than null.
     */
    @JsonProperty("answers")
    private List<Answer> answers = new ArrayList<Answer>();

    /* the terms as text, or a link to them */
    @JsonProperty("terms_text")
    private String termsText;

    @JsonProperty("terms_link")
    private String termsLink;

    /* TAG: the tag a post must carry to take part */
    @JsonProperty("tag")
    private Tag tag;

    public LotteryType getType() {
        return type;
    }

    public boolean isRequiresAddress() {
        return requiresAddress;
    }

    public boolean isRequiresBirthDate() {
        return requiresBirthDate;
    }

    public boolean isRequiresTerms() {
        return requiresTerms;
    }

    @JsonIgnore
    public boolean isExpired() {
        // A missing expiry never expires; otherwise the result flips from false to true once the
        // expiry time passes, without reloading.
        return expiry != null && expiry.before(new Date());
    }

    public String getQuestion() {
        return question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public String getTermsText() {
        return termsText;
    }

    public String getTermsLink() {
        return termsLink;
    }

    public Tag getTag() {
        return tag;
    }

    /**
     * One answer option of a question lottery: its id and its display text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Answer implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonProperty("id")
        private Long id;

        @JsonProperty("text")
        private String text;

        public Long getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        /** Shown by the answer list. */
        @Override
        public String toString() {
            // An empty string instead of null, so an answer without text appears as an empty entry
            // rather than "null".
            return text == null ? "" : text;
        }
    }
}
