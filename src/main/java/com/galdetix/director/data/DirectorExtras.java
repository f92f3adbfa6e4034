/*
 * Models groups of extra controls: an Extras holds labelled sections, each an ordered list of
 * ExtraObject controls, and keeps an id index so objects can be found directly. Each ExtraObject
 * carries its type, display texts, numeric limits, list items, params and a list of selected
 * values. Its helpers edit that selection and turn it into display text. valueOfFromParser turns a
 * lower-case type name into its numeric type code written as a string.
 */
package com.galdetix.director.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DirectorExtras
{
    // ExtraType declarations
    public static final int BUTTON = 1,
            CHECKBOX = 2,
            LIST = 3,
            SWITCH = 4,
            NUMBER = 5,
            ICON = 6,
            TEXT = 7,
            TEXTFIELD = 8,
            SLIDER = 9,
			COLOR = 10;

    /**
     * Maps an exact, lower-case type name to its code as a decimal string, so "slider" gives "9";
     * null, unknown names and other casing such as "Slider" give the empty string.
     */
    public static String valueOfFromParser(String s)
    {
        String result = "";
        
        // The null check must come first because a switch on a null String throws
        // NullPointerException.
        if (s == null)
        {
            return result;
        }

        switch (s)
        {
            case "button":
                result = Integer.toString(BUTTON);
                break;
            case "checkbox":
                result = Integer.toString(CHECKBOX);
                break;
            case "list":
                result = Integer.toString(LIST);
                break;
            case "switch":
                result = Integer.toString(SWITCH);
                break;
            case "number":
                result = Integer.toString(NUMBER);
                break;
            case "icon":
                result = Integer.toString(ICON);
                break;
            case "text":
                result = Integer.toString(TEXT);
                break;
            case "textfield":
                result = Integer.toString(TEXTFIELD);
                break;
            case "slider":
                result = Integer.toString(SLIDER);
                break;
            case "color":
                result = Integer.toString(COLOR);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * One labelled group of controls; when hidden is set, hasVisibleComponents skips the whole
     * section.
     */
    public static class ExtraSection
    {
    	public String label;
        public ArrayList<ExtraObject> objects = new ArrayList<>();
        public boolean hidden;

        /**
         * Creates the object and appends it to this section only; it is not entered in any Extras
         * id index, which Extras.addObject does in addition.
         */
        public ExtraObject addObject(String type, String id, String label, String command)
        {
            ExtraObject newObject = new ExtraObject();
            newObject.type = type;
            newObject.id = id;
            newObject.label = label;
            newObject.command = command;

            objects.add(newObject);
            return newObject;
        }
    }

    public static class ExtraListItem
    {
        public String value;
        public String text;

        public ExtraListItem(String text, String value)
        {
            this.text = text;
            this.value = value;
        }
    }

    public static class ExtraParam
    {
        public String name;
        public String value;
        public String objectLinkId;
    }

    public interface ExtraCommandCallback
    {
        void execute(Object param);
    }

    public static class ExtraObject
    {
        public String id;
        public String command;
        public ExtraCommandCallback callback;
        public ArrayList<String> value = new ArrayList<>(); //list items can have multiple values
        /**
         * ExtraType has source retention, so the annotation is dropped at compile time and nothing
         * checks this string at run time.
         */
        public @ExtraType
        String type;
        public Boolean hidden = false;
        public Boolean disabled = false;
        public String paramName;
        public String onText;
        public String offText;
        public String label;
        public String mode;
        public String buttonText;
        /**
         * Numeric range defaults are 0 to 100 in steps of 1, and list selection defaults to
         * exactly one item.
         */
        public Double minimumValue = 0d;
        public Double maximumValue = 100d;
        public Double resolutionValue = 1d;
        public Integer minimumListItemSelections = 1;
        public Integer maximumListItemSelections = 1;
        /**
         * An object counts toward hasVisibleComponents only while this is true and hidden is
         * false.
         */
        public Boolean isValidComponent = true;
        public ArrayList<ExtraParam> params = new ArrayList<>();
        public ArrayList<ExtraListItem> listItems = new ArrayList<>();

        private boolean areIdentical(Object first, Object second)
        {
            // Null-safe equality: two nulls match, otherwise the first value's equals decides.
            return (first == null) ? second == null : first.equals(second);
        }

        @Override
        public boolean equals(Object other)
        {
            // Compares every field; the value, params and listItems lists compare element by
            // element, and since ExtraParam and ExtraListItem do not override equals, their
            // elements match only when they are the same instances, as does a callback unless its
            // class defines equals.
            if (!(other instanceof ExtraObject)) return false;
            ExtraObject otherEo = (ExtraObject) other;
            return areIdentical(this.id, otherEo.id) &&
                    areIdentical(this.command, otherEo.command) &&
                    areIdentical(this.callback, otherEo.callback) &&
                    areIdentical(this.value, otherEo.value) &&
                    areIdentical(this.type, otherEo.type) &&
                    areIdentical(this.hidden, otherEo.hidden) &&
                    areIdentical(this.disabled, otherEo.disabled) &&
                    areIdentical(this.paramName, otherEo.paramName) &&
                    areIdentical(this.onText, otherEo.onText) &&
                    areIdentical(this.offText, otherEo.offText) &&
                    areIdentical(this.label, otherEo.label) &&
                    areIdentical(this.mode, otherEo.mode) &&
                    areIdentical(this.buttonText, otherEo.buttonText) &&
                    areIdentical(this.minimumValue, otherEo.minimumValue) &&
                    areIdentical(this.maximumValue, otherEo.maximumValue) &&
                    areIdentical(this.resolutionValue, otherEo.resolutionValue) &&
                    areIdentical(this.minimumListItemSelections, otherEo.minimumListItemSelections) &&
                    areIdentical(this.maximumListItemSelections, otherEo.maximumListItemSelections) &&
                    areIdentical(this.isValidComponent, otherEo.isValidComponent) &&
                    areIdentical(this.params, otherEo.params) &&
                    areIdentical(this.listItems, otherEo.listItems);
        }

        public void setExtrasValue(String v)
        {
            // Replaces only the first value and leaves any others: with ["a","b"],
            // setExtrasValue("c") gives ["c","b"], while an empty list just gains "c".
            if (value.size() == 0)
            {
                value.add(v);
            }
            else
            {
                value.set(0, v);
            }

        }

        public void toggleExtrasValue(String v)
        {
            // Toggles membership: a present value loses its first occurrence, removed by index,
            // and an absent one is appended at the end.
            if (value.contains(v))
            {
                value.remove(value.indexOf(v));
            }
            else
            {
                value.add(v);
            }
        }

        public String getExtrasValue()
        {
            StringBuilder sb = new StringBuilder();

            // Several values are rendered in bracketed list form, so ["1","3"] gives "[1, 3]"; one
            // value is returned as is, and no values give the empty string.
            if (value.size() > 1)
            {
                sb.append(Arrays.toString(value.toArray()));
            }
            else if (value.size() == 1)
            {
                sb.append(value.get(0));
            }

            return sb.toString();
        }

        /**
         * Joins the texts of all list items whose value is selected, in list-item order rather
         * than selection order: items A="1", B="2", C="3" with values ["3","1"] give "A, C".
         */
        public String selectedListItemText()
        {
            StringBuilder sb = new StringBuilder();

            int totalListItems = (listItems != null) ? listItems.size() : 0;

            for (int i = 0; i < totalListItems; i++)
            {
                ExtraListItem currentListItem = listItems.get(i);

                if (value != null && value.contains(currentListItem.value))
                {
                    sb.append(currentListItem.text);
                    sb.append(", ");
                }
            }

            return (sb.length() > 0) ? sb.substring(0, sb.length() - 2) : "";//remove the comma & space at the end
        }

        /**
         * Works like selectedListItemText, except that when value is null the first list item's
         * text is shown as the default.
         */
        public String getCurrentListItemText()
        {
            StringBuilder currentDisplayValue = new StringBuilder();

            if (value != null)
            {
                for (ExtraListItem item : listItems)
                {
                    if (value != null && value.contains(item.value))
                    {
                        currentDisplayValue.append(item.text);
                        currentDisplayValue.append(", ");
                    }
                }
            }
            else if (listItems.size() > 0)
            {
                currentDisplayValue.append(listItems.get(0).text);
                currentDisplayValue.append(", ");
            }

            return (currentDisplayValue.length() > 0) ? currentDisplayValue.substring(0, currentDisplayValue.length() - 2) : "";// remove the whitespace & comma at the end
        }

        /**
         * Returns the text of the first list item, in list order, whose value is selected, or null
         * when nothing matches or there are no items.
         */
        public String listItemTextForValue()
        {
            int totalListItems = (listItems != null) ? listItems.size() : 0;

            for (int i = 0; i < totalListItems; i++)
            {
                ExtraListItem currentListItem = listItems.get(i);

                if (value != null && value.contains(currentListItem.value))
                {
                    return currentListItem.text;
                }
            }
            return null;
        }

        public ExtraListItem addListItem(String text, String value)
        {
            ExtraListItem newListItem = new ExtraListItem(text, value);
            listItems.add(newListItem);
            return newListItem;
        }

        /**
         * Gives one flag per list item, parallel to listItems: items with values "1","2","3" and
         * selection ["3","1"] give [true, false, true].
         */
        public boolean[] getSelectedListItemIndexes()
        {
            boolean[] selectedIndexes = new boolean[listItems.size()];
            for (int i = 0; i < listItems.size(); i++)
            {
                selectedIndexes[i] = value.contains(listItems.get(i).value);
            }
            return selectedIndexes;
        }

        /**
         * Appends without checking for an existing param of the same name.
         */
        public ExtraParam addParam(String name, String value, String objectLinkId)
        {
            ExtraParam newParam = new ExtraParam();
            newParam.name = name;
            newParam.value = value;
            newParam.objectLinkId = objectLinkId;

            params.add(newParam);
            return newParam;
        }
    }

    public static class Extras
    {
        public ArrayList<ExtraSection> sections;
        /**
         * Sections give the display order, while this map is a separate index by id kept by
         * addObject, addObjectToGroup, removeObjectFromGroup and clearSections, so the two can
         * differ.
         */
        private HashMap<String, ExtraObject> mObjectsById = new HashMap<>();

        public Extras()
        {
            sections = new ArrayList<>();
        }

        /**
         * Indexes an object by its id without placing it in any section; a later object with the
         * same id replaces the earlier one.
         */
        public void addObjectToGroup(ExtraObject object)
        {
            mObjectsById.put(object.id, object);
        }

        /**
         * Drops the object's id from the index only; the object stays in its section.
         */
        public void removeObjectFromGroup(ExtraObject object)
        {
            mObjectsById.remove(object.id);
        }

        public ExtraObject addObject(ExtraSection section, String type, String id, String label, String command)
        {
            ExtraObject newObject = section.addObject(type, id, label, command);
            // Registers the object under the given id, replacing any object already indexed under
            // that id.
            mObjectsById.put(id, newObject);

            return newObject;
        }

        public ExtraSection addSection(String sectionLabel)
        {
            ExtraSection section = new ExtraSection();
            section.label = sectionLabel;
            sections.add(section);

            return section;
        }

        public void clearSections()
        {
            // Clears the index as well as the sections, so no lookup returns an object from the
            // old layout.
            mObjectsById.clear();
            sections.clear();
        }

        public ExtraObject getObjectWithId(String id)
        {
            return mObjectsById.get(id);
        }

        /**
         * True as soon as one non-hidden section holds an object that is neither hidden nor marked
         * invalid; the two breaks stop both loops at that first match.
         */
        public boolean hasVisibleComponents()
        {
            boolean hasVisibleComponents = false;
            for (ExtraSection section : sections)
            {
                if (!section.hidden && section.objects.size() != 0)
                {
                    for (ExtraObject obj : section.objects)
                    {
                        if (!obj.hidden && obj.isValidComponent)
                        {
                            hasVisibleComponents = true;
                            break;
                        }
                    }

                    if (hasVisibleComponents)
                    {
                        break;
                    }
                }
            }

            return hasVisibleComponents;
        }
    }

    public interface OnExtrasUpdateListener
    {
        void onExtrasStateChanged();

        void onExtrasSetupChanged();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtraType
    {
    }
}
