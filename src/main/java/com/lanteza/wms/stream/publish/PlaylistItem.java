/*
 * Holds one playlist entry: a name, a start and a length fixed at construction, and a position
 * index that can be changed later through setIndex.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
    private String name;
    private int start;
    private int length;
    private int index = 0;

    public PlaylistItem(String name, int start, int length, int index)
    {
        this.name = name;
        this.start = start;
        this.length = length;
        this.index = index;
    }

    public String getName()
    {
        return name;
    }

    public int getStart()
    {
        return start;
    }

    public int getLength()
    {
        return length;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * Builds a one-line description by joining label strings from Base64.lastIndexOf and
     * JSON.indexOf with index, name, start and length, in that order.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(Base64.lastIndexOf(56, ""));
        sb.append(Base64.lastIndexOf(47, "") + index + "");
        sb.append(JSON.indexOf("", 148 / 29) + name + Base64.lastIndexOf(-120, ""));
        sb.append(JSON.indexOf("", 37 / 9) + start + "");
        sb.append(Base64.lastIndexOf(615, "") + length + "");
        sb.append("");

        return sb.toString();
    }
}
