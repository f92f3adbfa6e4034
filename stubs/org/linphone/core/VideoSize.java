// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

public class VideoSize {
    public static final VideoSize VIDEO_SIZE_720P = new VideoSize("720p", 1280, 720);
    public static final VideoSize VIDEO_SIZE_480P = new VideoSize("480p", 720, 480);
    public static final VideoSize VIDEO_SIZE_360P = new VideoSize("360p", 640, 360);
    public static final VideoSize VIDEO_SIZE_240P = new VideoSize("240p", 424, 240);
    public static final VideoSize VIDEO_SIZE_180P = new VideoSize("180p", 320, 180);
    public static final VideoSize VIDEO_SIZE_VGA = new VideoSize("vga", 640, 480);
    public static final VideoSize VIDEO_SIZE_TVGA = new VideoSize("tvga", 480, 360);
    public static final VideoSize VIDEO_SIZE_QVGA = new VideoSize("qvga", 320, 240);
    static final VideoSize[] SUPPORTED = {VIDEO_SIZE_720P, VIDEO_SIZE_480P, VIDEO_SIZE_360P, VIDEO_SIZE_240P,
            VIDEO_SIZE_180P, VIDEO_SIZE_VGA, VIDEO_SIZE_TVGA, VIDEO_SIZE_QVGA};

    final String name;
    public int width;
    public int height;

    private VideoSize(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public String toDisplayableString() {
        return width + "x" + height;
    }

    @Override
    public String toString() {
        return "width = " + width + " height = " + height;
    }
}
