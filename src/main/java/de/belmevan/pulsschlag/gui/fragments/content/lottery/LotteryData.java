/*
 * Collects the answers of the lottery screens in one mutable, serializable object. Every field is
 * null until a screen sets it, and the setters return the instance so calls chain. LotteryFragment
 * passes the same instance from one screen to the next and writes it into its saved state.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import java.io.Serializable;
import java.util.Date;

/**
 * What the lottery screens collect, handed from one screen to the next and finally sent by
 * LotteryUtils.postForLottery.
 */
public class LotteryData implements Serializable {

    /**
     * Every field starts as null; no screen requires a field until the lottery asks for it.
     */
    public static LotteryData Builder() {
        return new LotteryData();
    }

    /**
     * The id of the chosen answer, set by QuestionFragment; it is not a position in the answer
     * list.
     */
    private Long answerId;
    private Integer imageId;
    private String street;
    private String zipCode;
    private String city;
    private String phone;
    /**
     * Midnight of the chosen day, as set by DataFragment.
     */
    private Date birthDate;

    public Long getAnswerId() {
        return answerId;
    }

    public LotteryData setAnswerId(Long answerId) {
        this.answerId = answerId;
        return this;
    }

    public Integer getImageId() {
        return imageId;
    }

    public LotteryData setImageId(Integer imageId) {
        this.imageId = imageId;
        return this;
    }

    public String getStreet() {
        return street;
    }

    public LotteryData setStreet(String street) {
        this.street = street;
        return this;
    }

    public String getZipCode() {
        return zipCode;
    }

    public LotteryData setZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }

    public String getCity() {
        return city;
    }

    public LotteryData setCity(String city) {
        this.city = city;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public LotteryData setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public LotteryData setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
        return this;
    }
}
