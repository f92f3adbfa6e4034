/*
 * Holds a blind's level scale (min, max, resolution, and the sentinel values for unknown and
 * various) along with its named levels, and converts between raw levels and percentages. Named
 * levels are kept twice: in a map by id for lookups such as "Open" and "Closed", and in a list
 * sorted by value that iteration walks. State queries such as isOpen read the owning device's
 * current level on each call, while setPercent and Level.set push a target back through
 * setLevelTarget.
 */
package com.galdetix.director.device.blind;

import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlindLevels implements Iterable<BlindLevels.Level> {
    public int min = 0;
    public int max = 1;
    public int resolution = 1;
    public int unknown = BlindDevice.UNKNOWN;
    /**
     * This initializer runs after the one for unknown, so with the defaults various is -2, one
     * below the unknown sentinel.
     */
    public int various = unknown - 1;
    private BlindDevice _device;
    private List<Level> _sortedList = new ArrayList<>();
    private Map<String, Level> _levels = new HashMap<>();
    public BlindLevels(BlindDevice device) {
        _device = device;
    }

    /**
     * Keeps the caller's list itself, indexes it by id and sorts it in place by value. A level
     * with a duplicate id replaces the earlier one in the map, but both stay in the list.
     */
    public BlindLevels(BlindDevice device, int min, int max, int unknown, int various,
                          int resolution, List<Level> levels) {
        this.min = min;
        this.max = max;
        this.unknown = unknown;
        this.various = various;
        this.resolution = resolution;
        this._device = device;
        this._sortedList = levels;

        for (Level l : _sortedList) {
            _levels.put(l.id, l);
        }

        sortList();
    }

    private void sortList() {
        Collections.sort(_sortedList, new Comparator<Level>() {
            @Override
            public int compare(Level l1, Level l2) {
                return l1.value - l2.value;
            }
        });
    }

    /**
     * Appends without re-sorting, so levels added here iterate in the order they were added, after
     * the sorted ones.
     */
    public void addLevel(Level level) {
        _levels.put(level.id, level);
        _sortedList.add(level);
    }

    public Level getClosedLevel() {
        return _levels.get("Closed");
    }

    public Level getLevel(String blindLevel) {
        return _levels.get(blindLevel);
    }

    public Level getOpenLevel() {
        return _levels.get("Open");
    }

    /**
     * Snaps the level's offset from min to the nearest resolution step, then divides by the span.
     * With min 0, max 100 and resolution 5, level 37 gives 7.4 steps, which rounds to 7, or 35 of
     * 100, so the result is 35. A resolution of 0 returns 0.
     */
    public int getPercent(int level) {
        if (resolution == 0) {
            return 0;
        }

        final int start = min;
        final int end = max;
        int range = Math.abs(end - start);

        // Figure out how much this level is off and use that value to figure out the percent
        // value.
        int offset = level - start;
        double dbl = (double) ((int) Math.round((double) offset / resolution) * resolution)
            / range;
        return (int) Math.round(dbl * 100);
    }

    /**
     * Expresses one resolution step as a percent of the span, clamped to the range 1 through 100.
     * Resolution 5 over a span of 100 gives 5, while resolution 1 over a span of 1000 gives 0.1,
     * which is raised to 1.
     */
    public float getPercentResolution() {
        int range = Math.abs(max - min);
        float percentResolution = (float) resolution / range * 100f;
        if (percentResolution < 1f) {
            // smallest possible value
            return 1f;
        } else if (percentResolution > 100f) {
            // largest possible value
            return 100f;
        } else {
            return percentResolution;
        }
    }

    public Level getSecondaryClosedLevel() {
        return _levels.get("Secondary Closed");
    }

    /**
     * True when the device's current level equals the value of the "Closed" or the "Secondary
     * Closed" level; a level that is missing is skipped.
     */
    public boolean isClosed() {
        Level closed = getClosedLevel();
        Level secondary = getSecondaryClosedLevel();
        int level = _device.getLevel();
        
        if (closed != null && closed.value == level) {
            return true;
        }
        if (secondary != null && secondary.value == level) {
            return true;
        }
        
        return false;
    }

    public boolean isLevelUnknown() {
        int level = _device.getLevel();
        if (unknown == level) {
            return true;
        }
        return false;
    }
    
    public boolean isLevelVarious() {
        int level = _device.getLevel();
        return various == level;
    }
    
    public boolean isOpen() {
        Level open = getOpenLevel();
        int level = _device.getLevel();
        if (open != null && level == open.value) {
            return true;
        }
        return false;
    }

    /**
     * Also true for the unknown and various sentinel levels, unless one of them equals an open or
     * closed value.
     */
    public boolean isPartiallyOpen() {
        return !isClosed() && !isOpen();
    }

    @Override
    public Iterator<Level> iterator() {
        return _sortedList.iterator();
    }

    /**
     * Sends the level to the request percentage. If the percentage is outside the range of 0-100
     * then we will ignore the request.
     * 
     * @param percent a value from 0-100 of how open the shade should become.
     */
    public void setPercent(int percent) {
        if (percent < 0 || percent > 100) {
            Ln.e("BlindLevels", "setLevelToPercent(): Level outside 0-100 range. " + percent);
            return;
        }

        final int start = min;
        final int end = max;
        int range = Math.abs(end - start);
        // Scales the percent to the span, then truncates down to a whole resolution step before
        // adding min. With min 0, max 100 and resolution 5, 37 percent gives 37, which truncates
        // to 35. Unlike getPercent, this truncates rather than rounds.
        int level = (int) Math.round(((double) percent / 100) * range);
        level = (int) ((double) level / resolution) * resolution + start;
        _device.setLevelTarget(level);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Levels:\n").append("\tMin: ");
        builder.append(min);
        builder.append("\n\tMax: ");
        builder.append(max);
        builder.append("\n\tUnknown: ");
        builder.append(unknown);
        builder.append("\n\tVarious: ");
        builder.append(various);
        builder.append("\n\tRes: ");
        builder.append(resolution);
        for (Level l : _sortedList) {
            builder.append("\t");
            builder.append(l.toString());
        }
        return builder.toString();
    }

    public static class Level {
        public final String id;
        public final String name;
        public final int value;
        private final BlindDevice device;
        public Level(String id, int value, BlindDevice device) {
            this.id = id;
            // The display name is the id passed through the device's localizeText, so a device is
            // required here.
            this.name = device.localizeText(id);
            this.value = value;
            this.device = device;
        }

        public boolean set() {
            if (device == null) {
                return false;
            }

            return device.setLevelTarget(value);
        }

        @Override
        public String toString() {
            return new StringBuilder("Level: ").append(id).append(" Name: ").append(name
            ).append(" Value: ").append(value
            ).toString();
        }
    }
}
