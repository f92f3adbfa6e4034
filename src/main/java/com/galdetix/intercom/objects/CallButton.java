/*
 * Describes one button on a call screen (title, tag, background, icon, visibility and an optional
 * link to a device-defined custom button) and builds it through a chainable Builder. The Builder's
 * setters and variant() all write the same Builder fields, so whichever is called last wins.
 * build() copies only non-empty strings and non-null drawables, so anything left unset keeps the
 * CallButton defaults: empty strings, null drawables and visible. CallButtonVariant pairs preset
 * call actions with tag strings, and fromTag turns a received tag back into a preset.
 */
package com.galdetix.intercom.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.galdetix.director.device.IntercomDevice;
import com.galdetix.intercom.R;

public class CallButton {

    /**
     * Holds field values until build(); every setter returns this so calls can be chained, and
     * nothing is checked before build().
     */
    public static class Builder {
        private String title;
        private String tag;
        private Drawable background;
        private Drawable image;
        private IntercomDevice.IntercomCustomButton customRef;

        /**
         * image is not assigned here and stays null by field default, so all drawables start null
         * and build() skips them unless set.
         */
        public Builder() {
            title = "";
            tag = "";
            background = null;
            customRef = null;
        }

        public Builder background(Drawable background) {
            this.background = background;
            return this;
        }

        /**
         * Build the call button instance based on the provided fields
         * @return the built call button instance
         */
        public CallButton build() {
            CallButton callButton = new CallButton();

            // TextUtils.isEmpty is true for null as well as empty, so title(null) leaves the built
            // button with its empty default title rather than null.
            if(!TextUtils.isEmpty(title)) {
                callButton.setTitle(title);
            }
            if(!TextUtils.isEmpty(tag)) {
                callButton.setTag(tag);
            }
            if(background != null) {
                callButton.setDrawable(background);
            }
            if(image != null) {
                callButton.setImage(image);
            }
            if(customRef != null) {
                callButton.setCustomButtonRef(customRef);
            }
            return callButton;
        }

        public Builder customRef(IntercomDevice.IntercomCustomButton customRef) {
            this.customRef = customRef;
            return this;
        }

        public Builder image(Drawable image) {
            this.image = image;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Provides default values for any enumerated button type, may be overridden by setting
         * specific values
         * @param c context reference to build resources
         * @param variant enumerated button type
         * @return Return the current Builder instance
         */
        public Builder variant(Context c, CallButtonVariant variant) {
            // Every listed case overwrites title, tag, background and image, so values set before
            // this call are lost; call the specific setters afterwards to override. OTHER has no
            // case and leaves the fields untouched. Example: variant(c, REJECT).title("Busy")
            // gives the red background, the cancel icon, tag "rejectTag" and title "Busy".
            switch(variant) {
                case END:
                    title = c.getString(R.string.int_end_call);
                    tag = variant.getTag();
                    background = c.getResources().getDrawable(R.drawable.call_button_red);
                    image = c.getResources().getDrawable(R.drawable.int_cancel_t);
                    break;
                case REJECT:
                    title = c.getString(R.string.int_reject_call);
                    tag = variant.getTag();
                    background = c.getResources().getDrawable(R.drawable.call_button_red);
                    image = c.getResources().getDrawable(R.drawable.int_cancel_t);
                    break;
                case ACCEPT_VIDEO:
                    title = c.getString(R.string.int_accept_call);
                    tag = variant.getTag();
                    background = c.getResources().getDrawable(R.drawable.call_button_green);
                    image = c.getResources().getDrawable(R.drawable.int_video_b_t);
                    break;
                case ACCEPT_AUDIO:
                    title = c.getString(R.string.int_accept_call);
                    tag = variant.getTag();
                    background = c.getResources().getDrawable(R.drawable.call_button_green);
                    image = c.getResources().getDrawable(R.drawable.int_audio_t);
                    break;
                case END_REDIAL:
                    title = c.getString(R.string.int_end_and_redial_call);
                    tag = variant.getTag();
                    background = c.getResources().getDrawable(R.drawable.call_button_green);
                    // Cleared so an icon from an earlier variant call doesn't carry over; build()
                    // then skips setImage and the button has no icon.
                    image = null;
                    break;
            }

            return this;
        }
    };

    private String mButtonTitle = "";
    private String mButtonTag = "";
    private Drawable mBackground = null;
    private Drawable mImage = null;
    /**
     * Changed only by setIsVisible; the Builder never sets it, so built buttons start visible.
     */
    private boolean mIsVisible = true;
    private IntercomDevice.IntercomCustomButton mCustomButtonRef = null;

    /**
     * Enumerated tags to categorize default call buttons.
     */
    public enum CallButtonVariant {
        END("endcallTag"),
        REJECT("rejectTag"),
        ACCEPT_VIDEO("acceptVideoTag"),
        ACCEPT_AUDIO("acceptAudioTag"),
        END_REDIAL("redialCallTag"),
        /**
         * Catch-all for tags that match no preset; its tag is replaced by fromTag.
         */
        OTHER("");

        private String tag;
        private CallButtonVariant(String tag) {
            this.tag = tag;
        }

        /**
         * @param tag name of a custom button type
         * @return one of the enumerated button types if a match is made, and a
         *         generic 'other' type if not
         */
        public static CallButtonVariant fromTag(String tag) {
            // Scans in declaration order, so OTHER is checked last and matches only a tag equal to
            // its current tag. On no match OTHER's tag is overwritten, and since enum constants
            // are shared, OTHER.getTag() then returns the last unmatched tag for every caller.
            // Example: fromTag("custom1") returns OTHER with tag "custom1", and a later
            // fromTag("custom1") matches OTHER inside the loop.
            for(CallButtonVariant value: values()) {
                if(value.getTag() != null && value.getTag().equals(tag)) {
                    return value;
                }
            }
            OTHER.setTag(tag);
            return OTHER;
        }

        public String getTag() { return tag; }
        public void setTag(String tag) { this.tag = tag; }
    };

    public Drawable getBackground() {
        return mBackground;
    }

    public IntercomDevice.IntercomCustomButton getCustomButtonRef() {
        return mCustomButtonRef;
    }

    public Drawable getImage() {
        return mImage;
    }

    public boolean getIsVisible() {
        return mIsVisible;
    }

    public String getTag() {
        return mButtonTag;
    }

    public String getTitle() {
        return mButtonTitle;
    }

    public void setCustomButtonRef(IntercomDevice.IntercomCustomButton customButtonRef) {
        this.mCustomButtonRef = customButtonRef;
    }

    /**
     * Sets the background that getBackground returns, not the icon; the Builder's background()
     * value arrives here.
     */
    public void setDrawable(Drawable drawable) {
        this.mBackground = drawable;
    }

    public void setImage(Drawable image) {
        mImage = image;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    public void setTag(String tag) {
        mButtonTag = tag;
    }

    public void setTitle(String title) {
        mButtonTitle = title;
    }
}
