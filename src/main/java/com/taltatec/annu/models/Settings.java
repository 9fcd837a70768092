/*
 * Stored user preferences and booster counts: the sound, music and vibration flags, the stock of
 * pair boosters and the two timer stops, and the time of the last wheel spin. The stock starts at
 * 10 of each, and the minus and plus methods change it. The canMinus checks report whether a count
 * is above zero. The id is fixed at 10, so each save replaces the single stored row.
 */
package com.taltatec.annu.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

@SuppressWarnings("unused")
public class Settings extends RealmObject {
    @PrimaryKey
    int id;
    private boolean sound;
    private boolean music;
    private boolean vibro;
    private Date lastUseWheel;
    private int pairBost;
    private int timeStop5;
    private int timeStop10;

    public Settings() {
        this.id = 10;
        this.sound = true;
        this.music = true;
        this.vibro = true;
        this.pairBost = 10;
        this.timeStop5 = 10;
        this.timeStop10 = 10;
    }
    /**
     * Allows a spin if none was recorded, or if now is strictly after the last spin plus
     * 86,400,000 ms (24 hours). For a spin at time T, a check at exactly T plus 24 hours returns
     * false and a check one millisecond later returns true.
     */
    public boolean canUseWheel(){
        if (lastUseWheel == null) return true;
        Date now = new Date();
        long nextUseTime = lastUseWheel.getTime();
        long plusDay = 86400000;
        nextUseTime+=plusDay;
        Date nextUse = new Date(nextUseTime);
        if (!now.after(nextUse)) return false;
        return true;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isMusic() {
        return music;
    }

    public boolean isVibro() {
        return vibro;
    }

    public int getPairBost() {
        return pairBost;
    }

    public int getTimeStop5() {
        return timeStop5;
    }

    public int getTimeStop10() {
        return timeStop10;
    }

    public void minusTimeStop5(){
        this.timeStop5--;
    }

    public void minusTimeStop10(){
        this.timeStop10--;
    }
    public void minusPairBoost(){
        this.pairBost--;
    }
    public void plusTimeStop5(int value){
        this.timeStop5+=value;
    }

    public void plusTimeStop10(int value){
        this.timeStop10+=value;
    }
    public void plusPairBoost(int value){
        this.pairBost+=value;
    }

    public boolean canMinusPairBoost(){
        return this.pairBost>0;
    }

    public boolean canMinusTimeStop10(){
        return this.timeStop10>0;
    }

    public boolean canMinusTimeStop5(){
        return this.timeStop5>0;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setVibro(boolean vibro) {
        this.vibro = vibro;
    }

    public void setLastUseWheel(Date date) {
       this.lastUseWheel = date;
    }
}
