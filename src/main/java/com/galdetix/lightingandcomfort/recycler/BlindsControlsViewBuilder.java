/*
 * Fills a C4CellViewPager with pages for one blind device and then wires and refreshes the buttons
 * or slider on the page being shown. setup adds the pages and tags each with its device.
 * buildCurrentView attaches handlers and the first state to the first page it is given.
 * updateCurrentView recomputes enabled and selected state when the device reports a change. Each
 * pass records the controls in mFocusableViews, and updateFocusables walks that list to move focus
 * off buttons that have become disabled.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdetix.android.ui.component.C4CellViewPager;
import com.galdetix.android.ui.component.C4CellViewPager.Page;
import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.director.device.blind.BlindLevels;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.event.EditActionChangedEvent;
import com.galdetix.lightingandcomfort.util.BlindViewModePreferenceUtil;
import com.galdetix.lightingandcomfort.util.BlindsStatesUtil;
import com.galdetix.util.C4NotificationList;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds View to represent potentially multiple blind control set pairs.<br/>
 */
public class BlindsControlsViewBuilder {

    /**
     * Log tag passed to Ln.e when a setup method receives a null device.
     */
    private static final String TAG = "BlindsControlsViewBuilder";
    /**
     * Collection of focusable views, only enabled views are focusable.
     */
    private C4NotificationList<View> mFocusableViews = new C4NotificationList<>();
    /**
     * Stored by setup. updateFocusables reads it to check page and tab focus, and the edit action
     * in the group dialog uses its context to reach shared preferences, so setup must run before
     * that dialog's edit button is pressed.
     */
    private C4CellViewPager pager = null;
    /**
     * The thumb listener last attached by setupDiscreteControl, kept so the next setup can detach
     * it before attaching a new one bound to the current levels.
     */
    private OnThumbChangeListener mOnThumbChangeListener;

    /**
     * Keeps the list free of duplicates, so repeated update passes do not grow it; the order of
     * first insertion is the order updateFocus walks when it looks for the next enabled control.
     */
    private void addFocusable(View v) {
        if (!mFocusableViews.contains(v)) {
            mFocusableViews.add(v);
        }
    }

    /*-------------------------
        SETUP
    --------------------------*/

    /**
     * Sets up both views with their associated devices. Must be called before
     * update.
     */
    private void setupBoundControls(final BlindDevice device, ViewGroup view) {
        // Primary controls take button ids 1 to 3 and the secondary blind's louver controls take
        // the slat ids 4 to 6; if getSecondaryBlind returns null, setupLouverControls logs and
        // returns, leaving only the primary row wired.
        setupStandardControls(device, view);
        setupLouverControls(device.getSecondaryBlind(), view, true);
    }

    /**
     * Configures the slider for a device with discrete level stops, placing the thumb at the
     * current level or animating it toward the target, and attaches a listener that sends user
     * changes back through the levels object.
     */
    private void setupDiscreteControl(final BlindDevice device, ViewGroup view) {
        if (device == null) {
            Ln.e(TAG, "There is no device for this control");
            return;
        }
        // Without levels there is nothing to map to percent, so the slider is left as it was, no
        // listener is attached and it is not added to the focus list.
        BlindLevels levels = device.getLevels();
        if (levels == null) {
            return;
        }
        C4SliderView slider = (C4SliderView) view.findViewById(R.id.c4_slider_control);
        slider.setIsInRecycler(true);
        //set the discrete stops
        slider.setResolution(levels.getPercentResolution());

        // The raw device level and target are converted to the percent scale the slider shows.
        int curLevel = levels.getPercent(device.getLevel());
        int targetLevel = levels.getPercent(device.getLevelTarget());

        int rampingTimeout = device.getRampRate();
        int timePassed = device.getTimeElapsed();

        // If blind is moving fraction the value forward according to the amount
        // of time elapsed.
        if (device.getIsMoving()) {
            // Advances the reported level by the share of the ramp that has already passed, as a
            // percentage of full travel. With a ramp rate of 4000 and 1000 elapsed the increment
            // is 25, so a blind at 20 moving toward 80 is drawn starting at 45.
            int curLevelIncrement = (int) (((double) timePassed / (double) rampingTimeout) * 100);
            // When target and current level are equal, the else branch runs and the increment is
            // subtracted.
            if (targetLevel > curLevel) {
                curLevel = curLevel + curLevelIncrement;
            } else {
                curLevel = curLevel - curLevelIncrement;
            }
        }

        // An unknown or mixed level takes precedence over movement: the slider shows its unknown
        // state and no animation starts.
        if (levels.isLevelUnknown() || levels.isLevelVarious()) {
            slider.setValueUnknown();
        } else {
            if (device.getIsMoving()) {
                C4SliderView.AnimateValue anims = new C4SliderView.AnimateValue();
                anims.fromValue(curLevel);
                anims.toValue(targetLevel);
                // The animation lasts only for the part of the ramp still remaining, for example
                // 4000 - 1000 = 3000. With a ramp rate of zero or less, no duration is set and the
                // slider's own default applies.
                if (rampingTimeout > 0) {
                    anims.withDuration(rampingTimeout - timePassed);
                }
                slider.animate(anims);
            } else {
                slider.setValue(curLevel);
            }
        }

        // Detaching the earlier listener stops listeners from piling up on a slider each time the
        // view is built again.
        if (mOnThumbChangeListener != null) {
            slider.removeThumbValueChangeListener(mOnThumbChangeListener);
        }

        // The new listener holds this page's levels, so slider changes are written through
        // BlindLevels.setPercent and not to the device directly.
        mOnThumbChangeListener = new OnThumbChangeListener(levels);
        slider.addThumbValueChangeListener(mOnThumbChangeListener);

        if (!mFocusableViews.contains(slider)) {
            mFocusableViews.add(slider);
        }
    }

    /**
     * Turns slider movement into level commands. A drag is debounced so that only the value held
     * for one second is sent, and releasing the thumb sends the final value at once.
     */
    private class OnThumbChangeListener implements C4SliderView.OnThumbValueChangeListener {
        /**
         * Holds the latest user value. It stays -1 until onValueChanged first stores a value, and
         * rampDelay is only posted after that.
         */
        private int rampToValue = -1;
        /**
         * A Handler built with no arguments binds to the looper of the thread that creates it, so
         * this listener has to be created on a thread with a looper, such as the UI thread where
         * setup runs.
         */
        private final Handler handler = new Handler();
        private final Runnable rampDelay = new Runnable() {
            @Override
            public void run() {
                // Clears any further posts of this same runnable before the level is sent.
                handler.removeCallbacks(rampDelay);
                mLevels.setPercent(rampToValue);
            }
        };
        private BlindLevels mLevels;

        public OnThumbChangeListener(BlindLevels levels) {
            mLevels = levels;
        }

        /**
         * Nothing happens at touch start; values are sent only on drag changes and on release.
         */
        @Override
        public void onStartTrackingTouch(C4SliderView c4SliderView, C4SliderView.Thumb thumb, int newValue) {
        }

        @Override
        public void onStopTrackingTouch(C4SliderView c4SliderView, C4SliderView.Thumb thumb, int newValue) {
            // Sends the release value at once. A rampDelay that is still pending is not removed,
            // so it may still run within a second with the last value onValueChanged stored.
            mLevels.setPercent(newValue);
        }

        @Override
        public void onValueChanged(C4SliderView c4SliderView, C4SliderView.Thumb thumb, int newValue, boolean fromUser) {
            // this part handles when the user is the one actually changing
            if (UiUtils.isOnScreen() && fromUser) {
                // Only user changes made while the UI is on screen are handled, so values the code
                // sets with setValue or animate do not trigger a level command.
                rampToValue = newValue;
                handler.removeCallbacks(rampDelay);
                // Each change restarts the one-second timer. Changes at 0, 300 and 700 ms lead to
                // one setPercent at about 1700 ms carrying the value from 700 ms.
                handler.postDelayed(rampDelay, 1000);
            }
        }
    }

    /**
     * Sets up the views for either a Louver only device. Must be called before
     * update.
     */
    private void setupLouverControls(final BlindDevice device, ViewGroup view, boolean isSlatView) {
        // Wires open, close and optional half-closed buttons for a device that moves to fixed
        // levels. The slat ids are used when this row sits beside primary controls in the bound
        // layout.
        if (device == null) {
            Ln.e(TAG, "There is no device for this control");
            return;
        }

        // Enabled and selected state is set only for devices with level support; otherwise the
        // buttons keep whatever state the reused view already had.
        boolean bHasLevels = device.getHasLevelSupport();
        // May be null. The click handlers check for this and for a missing open or closed level
        // before setting a target.
        final BlindLevels levels = device.getLevels();

        // Open
        ImageButton button = (ImageButton) view.findViewById((isSlatView) ? R.id.blind_control_button_4
                : R.id.blind_control_button_1);
        // The open button uses the same image whatever the movement type.
        button.setImageResource(R.drawable.shd_btn_vo_states);
        // On a device that can stop, the button works as a toggle. When it is selected a move
        // toward this level is under way, so a press stops the blind; otherwise the press sets the
        // open level as the target.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.getCanStop()) {
                    if (v.isSelected()) {
                        device.stop();
                    } else if (levels != null && levels.getOpenLevel() != null) {
                        device.setLevelTarget(levels.getOpenLevel().value);
                    }
                    // The selection flips right away so the button responds at once; the next
                    // device update recomputes it from the real motion.
                    v.setSelected(!v.isSelected());
                } else if (levels != null && levels.getOpenLevel() != null) {
                    device.setLevelTarget(levels.getOpenLevel().value);
                }
            }
        });

        if (bHasLevels) {
            if (device.getCanStop()) {
                // Selected only while moving toward the open level. It stays enabled while moving
                // so it can be used to stop, and when idle it is disabled only if the blind
                // already sits at the open level.
                button.setSelected(device.getIsMoving() && device.getLevelTarget() == levels.getOpenLevel().value);
                button.setEnabled(device.getIsMoving() || device.getLevel() != levels.getOpenLevel().value);
            } else {
                // Devices that cannot stop compare the target while moving and the current level
                // when idle, so the button is disabled when it would ask for a level already
                // reached or already requested.
                if (device.getIsMoving()) {
                    button.setEnabled(device.getLevelTarget() != levels.getOpenLevel().value);
                } else {
                    button.setEnabled(device.getLevel() != levels.getOpenLevel().value);
                }
            }
        }
        addFocusable(button);

        // Close
        ImageButton closeButton = (ImageButton) view.findViewById((isSlatView) ? R.id.blind_control_button_5
                : R.id.blind_control_button_2);
        // Movement type 2 swaps the close icon between the cu and cd drawables; the half-closed
        // button uses the opposite pair, so the two always differ.
        closeButton.setImageResource(device.isMovementType(2)
                ? R.drawable.shd_btn_cu_states : R.drawable.shd_btn_cd_states);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.getCanStop()) {
                    if (v.isSelected()) {
                        device.stop();
                    } else if (levels != null && levels.getClosedLevel() != null) {
                        device.setLevelTarget(levels.getClosedLevel().value);
                    }
                    v.setSelected(!v.isSelected());
                } else if (levels != null && levels.getClosedLevel() != null) {
                    device.setLevelTarget(levels.getClosedLevel().value);
                }
            }
        });

        if (bHasLevels) {
            if (device.getCanStop()) {
                closeButton.setSelected(device.getIsMoving() && device.getLevelTarget() == levels.getClosedLevel().value);
                closeButton.setEnabled(device.getIsMoving() || device.getLevel() != levels.getClosedLevel().value);
            } else {
                if (device.getIsMoving()) {
                    closeButton.setEnabled(device.getLevelTarget() != levels.getClosedLevel().value);
                } else {
                    closeButton.setEnabled(device.getLevel() != levels.getClosedLevel().value);
                }
            }
        }
        addFocusable(closeButton);

        // Half Closed

        ImageButton halfClosedButton = (ImageButton) view.findViewById((isSlatView) ? R.id.blind_control_button_6
                : R.id.blind_control_button_3);
        // The half-closed button appears only when the levels define a secondary closed level.
        if (levels != null && levels.getSecondaryClosedLevel() != null) {
            halfClosedButton.setImageResource(device.isMovementType(2)
                    ? R.drawable.shd_btn_cd_states : R.drawable.shd_btn_cu_states);
            halfClosedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (device.getCanStop()) {
                        if (v.isSelected()) {
                            device.stop();
                        } else {
                            // No null check is needed here, because the listener is only attached
                            // in the branch where levels and the secondary closed level were both
                            // non-null.
                            device.setLevelTarget(levels.getSecondaryClosedLevel().value);
                        }
                        v.setSelected(!v.isSelected());
                    } else {
                        device.setLevelTarget(levels.getSecondaryClosedLevel().value);
                    }
                }
            });
            halfClosedButton.setVisibility(View.VISIBLE);

            if (bHasLevels) {
                if (device.getCanStop()) {
                    halfClosedButton.setSelected(device.getIsMoving()
                            && device.getLevelTarget() == levels.getSecondaryClosedLevel().value);
                    halfClosedButton.setEnabled(device.getIsMoving()
                            || device.getLevel() != levels.getSecondaryClosedLevel().value);
                } else {
                    if (device.getIsMoving()) {
                        halfClosedButton.setEnabled(device.getLevelTarget() != levels.getSecondaryClosedLevel().value);
                    } else {
                        halfClosedButton.setEnabled(device.getLevel() != levels.getSecondaryClosedLevel().value);
                    }
                }
            }
            // Only added when visible, so focus traversal never lands on a hidden button.
            addFocusable(halfClosedButton);
        }
        // in case we were recycled, hide it if secondary closed level is null
        else {
            // A reused row may have shown this button for another device, so it is hidden again
            // here.
            halfClosedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the views for either the default device. Must be called before
     * update.
     */
    private void setupStandardControls(final BlindDevice device, ViewGroup view) {
        // Wires the up, stop and down buttons of a plain blind. Unlike the louver buttons, open
        // and close send movement commands and do not work as toggles.
        if (device == null) {
            Ln.e(TAG, "There is no device for this control");
            return;
        }

        boolean bHasLevels = device.getHasLevelSupport();
        final BlindLevels levels = device.getLevels();

        // Open
        ImageButton button = (ImageButton) view.findViewById(R.id.blind_control_button_1);
        // Movement type 1 selects the u and d drawables in place of the o and c drawables for open
        // and close.
        button.setImageResource(device.isMovementType(1)
                ? R.drawable.shd_btn_u_states : R.drawable.shd_btn_o_states);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a movement command, not a level target, so it works even when the device
                // reports no levels.
                device.up();
            }
        });

        // While moving, the button is disabled only if the blind is already heading to the open
        // level; when idle, it is disabled once the blind reports open.
        if (bHasLevels) {
            if (device.getIsMoving()) {
                button.setEnabled(device.getLevelTarget() != levels.getOpenLevel().value);
            } else {
                button.setEnabled(!levels.isOpen());
            }
        }
        addFocusable(button);

        // Pause Button
        ImageButton pauseButton = (ImageButton) view.findViewById(R.id.blind_control_button_2);
        // The pause button keeps slot 2 only for devices that can stop; for other devices it is
        // removed from layout and from the focus list.
        if (device.getCanStop()) {
            pauseButton.setImageResource(R.drawable.shd_btn_s_states);
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    device.stop();
                }
            });
            pauseButton.setVisibility(View.VISIBLE);
            if (bHasLevels) {
                // With level support, stopping is offered only while the blind is moving.
                pauseButton.setEnabled(device.getIsMoving());
            }
            addFocusable(pauseButton);
        } else {
            pauseButton.setVisibility(View.GONE);
        }

        // Close Button
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.blind_control_button_3);
        closeButton.setImageResource(device.isMovementType(1)
                ? R.drawable.shd_btn_d_states : R.drawable.shd_btn_c_states);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Like open, this sends a movement command whose end level the device decides.
                device.down();
            }
        });

        if (bHasLevels) {
            if (device.getIsMoving()) {
                closeButton.setEnabled(device.getLevelTarget() != levels.getClosedLevel().value);
            } else {
                closeButton.setEnabled(!levels.isClosed());
            }
        }
        addFocusable(closeButton);
    }

    /**
     * Shows the blind's state icon, toggles the blind on tap, and for blind type 1 opens a dialog
     * on long press that lists every member of the blind group.
     */
    private void setupStateIcon(final BlindDevice device, ViewGroup view) {
        final ImageButton button = (ImageButton) view.findViewById(R.id.blind_state_container);
        button.setImageResource(BlindsStatesUtil.getState(button.getContext(), device));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                device.toggle();
            }
        });

        // The long-press group dialog is only set up for blind type 1; other types get the tap
        // toggle alone.
        if (device.isBlindType(1)) {
            button.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // One event object serves the whole dialog. The binding is given its UUID, and
                    // the edit action flips its state and posts it on the bus.
                    final EditActionChangedEvent event = new EditActionChangedEvent();
                    BlindsBinding binding = new BlindsBinding(button.getContext(), event.getUUID());
                    RvWidgetView widgetView = new RvWidgetView(button.getContext());
                    RvWidget rvWidget = new RvWidget<>(widgetView, binding);
                    // All group members go into a single section of the dialog's recycler widget.
                    List<RvSection<BlindDevice>> sectionList = new ArrayList<RvSection<BlindDevice>>();
                    // add the devices of the blind group
                    RvSection<BlindDevice> deviceSection = new RvSection<BlindDevice>();
                    deviceSection.addAll(device.getBlindGroup());
                    sectionList.add(deviceSection);
                    rvWidget.setData(sectionList);

                    // Uses the same test setup applies when adding pages: a member has more than
                    // one view mode if it has a secondary blind or gets a discrete page.
                    boolean hasMultipleMods = false;
                    for (BlindDevice member : device.getBlindGroup()) {
                        if ((member.getSecondaryBlind() != null)
                                || (member.getLevelDiscrete() && !member.isBlindType(3))) {
                            hasMultipleMods = true;
                            break;
                        }
                    }

                    C4Dialog.C4DialogBuilder builder = new C4Dialog.C4DialogBuilder(button.getContext(), rvWidget);
                    builder.setTitle(device.getName());

                    // The edit action button is added only when a member has more than one view
                    // mode.
                    if (hasMultipleMods) {
                        builder.setActionButton(R.drawable.act_btn_edit, new C4Dialog.C4DialogListener() {
                            @Override
                            public void onClick(Dialog dialog, View view) {
                                // On leaving edit mode, every entry in BlindViewModePreferenceUtil
                                // is written to the private "BlindLayoutPreferences" file and
                                // committed at once; if there are no entries, nothing is written.
                                final boolean prevEditState = event.getEditState();
                                if (prevEditState) {
                                    SharedPreferences.Editor editor = pager.getContext()
                                            .getSharedPreferences("BlindLayoutPreferences", Context.MODE_PRIVATE).edit();
                                    Set<String> keys = BlindViewModePreferenceUtil.getInstance().keySet();
                                    if (!keys.isEmpty()) {
                                        for (String key : keys) {
                                            editor.putInt(key, BlindViewModePreferenceUtil.getInstance().get(key));
                                        }
                                        editor.commit();
                                    }
                                }
                                // The state flips after any saving, and the button's selected
                                // state and the posted event both carry the new value.
                                event.setEditState(!prevEditState);
                                view.setSelected(event.getEditState());

                                BusProvider.getBus().post(event);

                            }
                        });
                    }

                    // The negative button discards unsaved view-mode choices from memory and
                    // closes the dialog without writing preferences.
                    builder.setNegativeListener(new C4Dialog.C4DialogListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            BlindViewModePreferenceUtil.getInstance().clear();
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                    // Returning true consumes the long press, so the tap handler's toggle does not
                    // also run.
                    return true;
                }
            });
        }
    }

    /**
     * Shows the device name, or hides the title view for a null or empty name.
     */
    private void setupTitle(String title, ViewGroup view) {
        TextView titleView = (TextView) view.findViewById(R.id.blind_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, so the row keeps its height and alignment when there is no
            // title.
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    /*-------------------------
        UPDATE
    --------------------------*/

    /**
     * Called when there is a state update with the device.
     */
    private void updateBoundControls(BlindDevice device, ViewGroup view) {
        // Mirrors setupBoundControls. The secondary blind must be non-null here, because
        // updateLouverControls reads it without a check.
        updateDefaultControls(device, view);
        updateLouverControls(device.getSecondaryBlind(), view, true);
    }

    /**
     * Updates the views for the default device.
     */
    private void updateDefaultControls(BlindDevice mDevice, ViewGroup view) {

        // Recomputes only enabled state; the icons and click handlers set in setupStandardControls
        // stay in place. Without level support nothing is changed.
        boolean bHasLevels = mDevice.getHasLevelSupport();
        BlindLevels levels = mDevice.getLevels();

        if (bHasLevels) {
            // Open Button View
            ImageButton openButton = (ImageButton) view.findViewById(R.id.blind_control_button_1);
            if (mDevice.getIsMoving()) {
                openButton.setEnabled(mDevice.getLevelTarget() != levels.getOpenLevel().value);
            } else {
                openButton.setEnabled(!levels.isOpen());
            }
            addFocusable(openButton);

            // Pause Button View
            if (mDevice.getCanStop()) {
                // Refreshed only for devices that can stop, matching setup, which hides the button
                // for the others.
                ImageButton pauseButton = (ImageButton) view.findViewById(R.id.blind_control_button_2);
                pauseButton.setEnabled(mDevice.getIsMoving());
                addFocusable(pauseButton);
            }

            // Close Button View
            ImageButton closeButton = (ImageButton) view.findViewById(R.id.blind_control_button_3);
            // Uses the same rule as setup: disabled while heading to closed, and when idle
            // disabled once the blind reports closed.
            if (mDevice.getIsMoving()) {
                closeButton.setEnabled(mDevice.getLevelTarget() != levels.getClosedLevel().value);
            } else {
                closeButton.setEnabled(!levels.isClosed());
            }
            addFocusable(closeButton);
        }
    }

    /**
     * Updates the state of a single discrete view.
     */
    private void updateDiscreteControl(final BlindDevice device, ViewGroup view) {
        // Refreshes the slider from the device state. Unlike setup, it does not attach listeners
        // or register the slider as focusable.
        BlindLevels levels = device.getLevels();

        if (levels != null) {
            C4SliderView slider = (C4SliderView) view.findViewById(R.id.c4_slider_control);

            if (slider == null) {
                return;
            }

            // Cancel any running animation before updating the slider.
            if (slider.isAnimating()) {
                // Once any animation is cancelled, the steps below start from the slider's present
                // value.
                slider.cancelAnimation();
            }

            // Converted to the slider's percent scale so they can be compared with
            // slider.getValue().
            int curLevel = levels.getPercent(device.getLevel());
            int targetLevel = levels.getPercent(device.getLevelTarget());

            int rampingTimeout = device.getRampRate();

            if (device.getIsMoving()) {
                // While moving, the slider animates to the target over the full ramp rate. Unlike
                // setup, the elapsed time is not subtracted and no start value is given. The
                // animation is skipped if the slider already shows the target.
                if (slider.getValue() != targetLevel) {
                    C4SliderView.AnimateValue anims = new C4SliderView.AnimateValue();
                    // Marks the animation as not user-driven, the flag OnThumbChangeListener
                    // checks before scheduling a level command.
                    anims.fromUser(false);
                    anims.toValue(targetLevel);
                    if (rampingTimeout > 0) {
                        anims.withDuration(rampingTimeout);
                    }
                    slider.animate(anims);
                }
            } else if (levels.isLevelUnknown() || levels.isLevelVarious()) {
                // The unknown check applies only when the blind is idle; a moving blind still
                // animates toward its target.
                slider.setValueUnknown();
            } else if (slider.getValue() != curLevel) {
                // Set only on a real difference, so repeated updates with the same level do not
                // touch the slider.
                slider.setValue(curLevel);
            }
        }
    }

    /**
     * Updates the views for either a Louver only device.
     */
    private void updateLouverControls(BlindDevice mDevice, ViewGroup view, boolean isSlatView) {
        // Recomputes selected and enabled state for the louver buttons using the same rules as
        // setupLouverControls. The device must be non-null, and nothing changes without level
        // support.
        boolean bHasLevels = mDevice.getHasLevelSupport();
        BlindLevels levels = mDevice.getLevels();

        if (bHasLevels) {
            ImageButton openButton = (ImageButton) view.findViewById((isSlatView)
                    ? R.id.blind_control_button_4 : R.id.blind_control_button_1);
            if (mDevice.getCanStop()) {
                openButton.setSelected(mDevice.getIsMoving() && mDevice.getLevelTarget() == levels.getOpenLevel().value);
                openButton.setEnabled(mDevice.getIsMoving() || mDevice.getLevel() != levels.getOpenLevel().value);
            } else {
                if (mDevice.getIsMoving()) {
                    // Both branches here compare the current level against the open level, while
                    // the close and half-closed buttons compare the target while moving.
                    openButton.setEnabled(mDevice.getLevel() != levels.getOpenLevel().value);
                } else {
                    openButton.setEnabled(mDevice.getLevel() != levels.getOpenLevel().value);
                }
            }
            addFocusable(openButton);

            ImageButton closeButton = (ImageButton) view.findViewById((isSlatView)
                    ? R.id.blind_control_button_5 : R.id.blind_control_button_2);
            if (mDevice.getCanStop()) {
                closeButton.setSelected(mDevice.getIsMoving() && mDevice.getLevelTarget() == levels.getClosedLevel().value);
                closeButton.setEnabled(mDevice.getIsMoving() || mDevice.getLevel() != levels.getClosedLevel().value);
            } else {
                if (mDevice.getIsMoving()) {
                    closeButton.setEnabled(mDevice.getLevelTarget() != levels.getClosedLevel().value);
                } else {
                    closeButton.setEnabled(mDevice.getLevel() != levels.getClosedLevel().value);
                }
            }
            addFocusable(closeButton);

            // Refreshed only when a secondary closed level exists; the button's visibility is left
            // as setupLouverControls set it.
            if (levels.getSecondaryClosedLevel() != null) {
                ImageButton halfClosedButton = (ImageButton) view.findViewById((isSlatView)
                        ? R.id.blind_control_button_6 : R.id.blind_control_button_3);
                if (mDevice.getCanStop()) {
                    halfClosedButton.setSelected(mDevice.getIsMoving()
                            && mDevice.getLevelTarget() == levels.getSecondaryClosedLevel().value);
                    halfClosedButton.setEnabled(mDevice.getIsMoving()
                            || mDevice.getLevel() != levels.getSecondaryClosedLevel().value);
                } else {
                    if (mDevice.getIsMoving()) {
                        halfClosedButton.setEnabled(mDevice.getLevelTarget() != levels.getSecondaryClosedLevel().value);
                    } else {
                        halfClosedButton.setEnabled(mDevice.getLevel() != levels.getSecondaryClosedLevel().value);
                    }
                }
                addFocusable(halfClosedButton);
            }
        }
    }

    /**
     * The state icon is refreshed only if the layout contains it, so layouts without that view are
     * skipped.
     */
    private void updateStateIcon(BlindDevice mMasterDevice, ViewGroup view) {
        ImageButton state = (ImageButton) view.findViewById(R.id.blind_state_container);
        if (state != null) {
            state.setImageResource(BlindsStatesUtil.getState(state.getContext(), mMasterDevice));
        }
    }

    /**
     * Builds and prepares views for display in the passed in layout.
     */
    public void buildCurrentView(ViewGroup layout, ArrayList<Page> pages) {
        // Clearing first means the list holds only the controls of the page now being built, in
        // the order they are wired below.
        mFocusableViews.clear();
        Page page = pages.get(0);
        // The tag is the device that setup attached to this page, either the primary device or the
        // secondary blind.
        BlindDevice device = (BlindDevice) page.getTag();

        int layoutId = page.getId();
        setupTitle(device.getName(), layout);

        // The page's layout id chooses the setup path. A layout id that matches none of the three
        // cases gets only the title and state icon.
        if (layoutId == R.layout.blinds_list_item_default_device) {
            // Standard blinds devices with louver support do not have move-to
            // level buttons (shd_btn_o/c_states). So setup these controls
            // separately.
            if (device.isBlindType(3)) {
                // Slat ids are not used here, because a louver-only device fills slots 1 to 3 of
                // the default layout.
                setupLouverControls(device, layout, false);
            } else {
                setupStandardControls(device, layout);
            }
        } else if (layoutId == R.layout.blinds_list_item_discrete_device) {
            setupDiscreteControl(device, layout);
        } else if (layoutId == R.layout.blinds_list_item_bound_device) {
            setupBoundControls(device, layout);
        }
        // Runs for every layout, so each page has its state icon wired.
        setupStateIcon(device, layout);
    }

    /**
     * Returns the builder's own list, not a copy, so callers see later clears and additions.
     */
    public C4NotificationList<View> getFocusableViews() {
        return mFocusableViews;
    }

    /**
     * Sets up pages to load. Must be called before update.
     */
    public void setup(C4CellViewPager mPager, BlindDevice mDevice) {
        // Resets focus tracking and replaces all pager pages. For a device with a discrete
        // secondary blind, neither of type 3, the order is bound, primary discrete, primary
        // default, secondary discrete, secondary default; a plain device gets only one default
        // page.
        mFocusableViews.clear();
        pager = mPager;

        pager.removeAllPages();

        // Defaults
        int primaryControl = R.layout.blinds_list_item_default_device;
        // -1 means there is no secondary page. It becomes a layout id only when a secondary blind
        // exists, and the later check for a value above zero relies on resource ids being
        // positive.
        int secondaryControl = -1;
        BlindDevice secondaryDevice = mDevice.getSecondaryBlind();

        Page page;
        // Create Bound Page view....
        if (secondaryDevice != null) {
            secondaryControl = R.layout.blinds_list_item_default_device;
            page = new Page(R.layout.blinds_list_item_bound_device);
            page.setTag(mDevice);
            mPager.addPage(page);
        }

        // Create Discrete Level Page view...
        if (mDevice.getLevelDiscrete() && !mDevice.isBlindType(3)) {
            // Blind type 3 never gets a discrete slider page, even when it reports discrete
            // levels.
            page = new Page(R.layout.blinds_list_item_discrete_device);
            page.setTag(mDevice);
            mPager.addPage(page);
        }

        // Create Primary Default page view....
        page = new Page(primaryControl);
        // Every device gets a default page, added after any bound or discrete page.
        page.setTag(mDevice);
        mPager.addPage(page);

        if (secondaryControl > 0) {
            // Create Secondary Discrete Level Page view...
            if (secondaryDevice.getLevelDiscrete() && !secondaryDevice.isBlindType(3)) {
                // The secondary blind's pages follow the primary ones and carry the secondary
                // device as their tag, so build and update act on it directly.
                page = new Page(R.layout.blinds_list_item_discrete_device);
                page.setTag(secondaryDevice);
                mPager.addPage(page);
            }

            // Create Secondary Default page view....
            page = new Page(secondaryControl);
            // The default layout is reused for the secondary blind; buildCurrentView chooses
            // louver or standard controls by its blind type.
            page.setTag(secondaryDevice);
            mPager.addPage(page);
        }
    }

    /**
     * Called when there is a state update with the device.
     */
    public void updateCurrentView(ViewGroup layout, ArrayList<Page> pages, boolean isManual) {
        // Only the first page is refreshed, chosen by layout id in the same way as
        // buildCurrentView.
        Page page = pages.get(0);
        BlindDevice device = (BlindDevice) page.getTag();

        int layoutId = page.getId();

        if (layoutId == R.layout.blinds_list_item_default_device) {
            if (device.isBlindType(3)) {
                updateLouverControls(device, layout, false);
            } else {
                updateDefaultControls(device, layout);
            }
        } else if (layoutId == R.layout.blinds_list_item_discrete_device) {
            updateDiscreteControl(device, layout);
        } else if (layoutId == R.layout.blinds_list_item_bound_device) {
            updateBoundControls(device, layout);
        }
        updateStateIcon(device, layout);
        if (isManual) {
            // With no view given, updateFocusables only moves focus off a focused control that
            // this update has just disabled.
            updateFocusables(null);
        }
    }

    /**
     * Updates focus on buttons and handles loss of focus due to disablement. If
     * neither of those occur, this method should not be called.
     */
    public void updateFocusables(View v) {
        // While the pager is in page mode with its tab focused, focus is left as it is.
        if (pager != null && pager.getIsPageMode() && pager.IsTabFocused()) {
            return;
        }

        int currentFocusIndex = -1;
        for (int i = 0; i < mFocusableViews.size(); ++i) {
            View button = mFocusableViews.get(i);

            // Finds the index of the newly focused view or, when none is given, the first focused
            // control that has become disabled; -1 means neither was found.
            if ((v != null && v == button) || (button.hasFocus() && !button.isEnabled())) {
                currentFocusIndex = i;
                break;
            }
        }

        // if focused view should loose focus or the newly focused view is
        // disabled
        if (v != null && v.isEnabled()) {
            // An enabled target view takes focus directly, and no search is needed.
            v.setFocusable(true);
            v.requestFocus();
        } else if (currentFocusIndex == 0) {
            // At the first slot the search goes forward; from any later slot it goes backward,
            // wrapping around the list.
            updateFocus(currentFocusIndex, currentFocusIndex + 1, true);
        } else if (currentFocusIndex > 0) {
            updateFocus(currentFocusIndex, currentFocusIndex - 1, false);
        }
    }

    /**
     * Recursive search for the next enabled control, stepping forward or backward and wrapping at
     * either end. It returns false if it comes back to the starting index or the list is empty.
     */
    private boolean updateFocus(int currentFocus, int newFocusIndex, boolean lookNext) {

        // Wraps the index. With three views, searching backward from 0 gives -1, which becomes 2.
        if (newFocusIndex >= mFocusableViews.size()) {
            newFocusIndex = 0;
        } else if (newFocusIndex < 0) {
            newFocusIndex = mFocusableViews.size() - 1;
        }
        // Reaching the starting index again means every other control is disabled, so focus stays
        // where it is and false is returned.
        if (mFocusableViews.size() == 0 || currentFocus == newFocusIndex) {
            return false;
        }

        View nextFocus = mFocusableViews.get(newFocusIndex);
        if (nextFocus.isEnabled()) {
            nextFocus.setFocusable(true);
            nextFocus.requestFocus();
            return true;
        }
        // A disabled control is skipped by stepping once more in the same direction. Each step
        // moves one slot, so the search reaches the starting index again and stops after at most
        // one pass through the list.
        return updateFocus(currentFocus, lookNext ? newFocusIndex + 1 : newFocusIndex - 1, lookNext);
    }
}
