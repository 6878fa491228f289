/*
 * Holds an outgoing byte sequence as an ordered list of parts, each either a byte array to send or
 * an Integer pause. append merges new bytes into the last part unless that part is a pause, so
 * bytes between two pauses form one array, while addDelay always adds a new part. Readers use
 * isPartDelay to choose between getPartAsBytes and getPartAsDelay.
 */
package com.syronix.te.telnet;

import com.syronix.te.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BS {
    private final List<Object> data;

    public BS() {
        this.data = new ArrayList<>();
    }

    /**
     * Uses the given list as the backing store without copying, so later changes by either side
     * are shared.
     */
    public BS(List<Object> data) {
        this.data = data;
    }

    public BS(byte[] bytes) {
        this();
        append(bytes);
    }

    public BS(String bytes) {
        this();
        append(bytes);
    }

    public static BS combine(BS packet1, BS packet2, BS packet3) {
        return combine(combine(packet1, packet2), packet3);
    }


    /**
     * A null or empty argument returns the other argument itself, not a copy; combining two nulls
     * gives null. Otherwise parts are appended in order, so a leading byte part of packet2 merges
     * into a trailing byte part of packet1: ["AB"] and ["C", 50] give ["ABC", 50].
     */
    public static BS combine(BS packet1, BS packet2) {
        if (packet2 == null || packet2.getPartCount() == 0) return packet1;
        if (packet1 == null || packet1.getPartCount() == 0) return packet2;
        BS combinedPacket = new BS();
        for (int i = 0; i < packet1.getPartCount(); i++)
            if (packet1.isPartDelay(i))
                combinedPacket.addDelay(packet1.getPartAsDelay(i));
            else
                combinedPacket.append(packet1.getPartAsBytes(i));
        for (int i = 0; i < packet2.getPartCount(); i++)
            if (packet2.isPartDelay(i))
                combinedPacket.addDelay(packet2.getPartAsDelay(i));
            else
                combinedPacket.append(packet2.getPartAsBytes(i));
        return combinedPacket;
    }

    public List<Object> getData() {
        return this.data;
    }


    public void append(byte data) {
        append(new byte[]{data});
    }

    public void append(byte[] data) {
        if (getPartCount() == 0) {
            this.data.add(data);
        } else if (isLastPartDelay()) {
            this.data.add(data);
        } else {
            final int lastIndex = getPartCount() - 1;
            this.data.set(lastIndex, Utils.arrayCombine(getPartAsBytes(lastIndex), data));
        }
    }

    /**
     * Encodes with the platform default charset.
     */
    public void append(String data) {
        append(data.getBytes());
    }

    public boolean isPartDelay(int pos) {
        return getPart(pos) instanceof Integer;
    }

    public boolean isLastPartDelay() {
        if (getPartCount() == 0) return false;
        return isPartDelay(getPartCount() - 1);
    }

    public void addDelay(int delay) {
        this.data.add(delay);
    }

    public int getPartCount() {
        return this.data.size();
    }

    public Object getPart(int pos) {
        return this.data.get(pos);
    }

    /**
     * Throws ClassCastException when the part is a pause; check isPartDelay first.
     */
    public byte[] getPartAsBytes(int pos) {
        return (byte[]) this.data.get(pos);
    }


    public int getPartAsDelay(int pos) {
        return (int) this.data.get(pos);
    }

    /**
     * Renders byte parts as hex text and pauses as [PAUSEn], so a pause of 100 shows as
     * [PAUSE100].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < getPartCount(); i++) {
            Object part = getPart(i);
            if(part instanceof byte[]) sb.append(Utils.bytesToHex(getPartAsBytes(i)));
            else if(part instanceof Integer) sb.append(Utils.format("[PAUSE%d]", getPartAsDelay(i)));
        }
        return sb.toString();
    }

}
