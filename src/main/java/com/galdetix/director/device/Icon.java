/*
 * Holds an icon's pixel size and the URL read from XML, rewriting controller-relative URLs against
 * a base URL; calcDimensionDist and getMagnitude give numbers for comparing icons against a wanted
 * size.
 */
package com.galdetix.director.device;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Icon {
    private static final String DEFAULT_CONTROLLER_URL = "controller:/";
    private static final String DEFAULT_CONTROLLER_URL_WITH_PORT = "controller:";
    private final int mHeight;
    private String mUrl;
    private final int mWidth;

    public Icon(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Distance of width plus height from twice bestFit; for example a 40x60 icon against bestFit
     * 48 gives |100 - 96| = 4.
     */
    public float calcDimensionDist(int bestFit) {
        return (float) Math.abs((this.mWidth + this.mHeight) - bestFit - bestFit);
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getMagnitude() {
        return this.mWidth * this.mHeight;
    }

    public String getURL() {
        return this.mUrl;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public void parse(XmlPullParser parser, String baseURL) throws IOException, XmlPullParserException {
        this.mUrl = XmlParserUtils.readText(parser);
        if (this.mUrl.contains(DEFAULT_CONTROLLER_URL)) {
            this.mUrl = this.mUrl.replace(DEFAULT_CONTROLLER_URL, baseURL);
        }
        else if (this.mUrl.contains(DEFAULT_CONTROLLER_URL_WITH_PORT)) {
            this.mUrl = this.mUrl.replaceAll("//", "/");
            this.mUrl = this.mUrl.replace(DEFAULT_CONTROLLER_URL_WITH_PORT, baseURL + ":");
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("Icon: ").append(getWidth()).append("x").append(getHeight()).append(" URL: ").append(getURL()).toString();
    }
}
