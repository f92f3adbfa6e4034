/*
 * Binds one row of the lighting-scene editor list, choosing from the Integer passed to bind
 * whether the row is the header, the footer or a light. Light rows read the light's stored
 * intensity from the activity's lights selection and show a fan-speed selector, a dimmer slider or
 * an on/off switch, depending on the device. Each control carries its light id as a view tag, so
 * the three shared listeners can write changes back to that selection and ask the lights list
 * fragment to refresh its saving state. After binding, the row's label view, when present, is its
 * only registered focusable view.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.LightBase;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.widget.FanSpeedSelector;
import com.galdetix.util.ArgumentsUtil;

public class EditLightsViewHolder extends LACFocusableViewHolder
{
   /**
    * Owning activity: the source of the project, lights selection, current scene and lights list
    * fragment used by every bind and listener.
    */
   private final EditLightingSceneActivity mActivity;

   public EditLightsViewHolder(EditLightingSceneActivity activity, View itemView) {
      super(itemView);
      this.mActivity = activity;
   }

   /**
    * The tag is set before the listener is attached, so mFanSpeedChangeListener can read the light
    * id. Fan rows keep their speed in the intensity slot, which is why intensity goes straight to
    * setSelectedFanSpeed. Padding values are pixels, as View.setPadding takes them.
    */
   private void bindFanSpeedView(View itemView, int lightId, int intensity) {
      FanSpeedSelector fanSpeedSelector = (FanSpeedSelector) itemView.findViewById(R.id.fan_speed_controller);
      fanSpeedSelector.setTag(lightId);
      fanSpeedSelector.setPadding(18, 0, 18, 0);
      fanSpeedSelector.setOnCheckedChangeListener(mFanSpeedChangeListener);
      fanSpeedSelector.setSelectedFanSpeed(intensity);
   }

   private void bindFooterView(View itemView)
   {
      // n starts at 0, which is View.VISIBLE, so the controls stay visible when any light is
      // selected. For example, 3 selected lights keep n at 0, while 0 selected lights set n to
      // View.GONE.
      int n = 0;
      if (mActivity.getLightsSelection().getSelectedLights().size() != n) {
         n = 0;
      } else {
         n = View.GONE;
      }

      final TextView roomAndLights = (TextView) itemView.findViewById(R.id.roomsAndLightsHeader);
      final Button selectLights = (Button) itemView.findViewById(R.id.selectLights);
      final Button lightVisibility = (Button) itemView.findViewById(R.id.roomVisibility);

      roomAndLights.setVisibility(n);
      selectLights.setVisibility(n);
      lightVisibility.setVisibility(n);
   }

   private void bindHeaderView(View viewGroup)
   {
      final EditText sceneNameEditText = (EditText) viewGroup.findViewById(R.id.sceneNameEditText);
      // The activity attaches its name listener to this EditText on every bind, before the current
      // scene's name is copied in.
      this.mActivity.addListenerToNameEditText(sceneNameEditText);

      if(this.mActivity.getCurrentScene() != null){
         ((EditText) viewGroup.findViewById(R.id.sceneNameEditText)).setText(this.mActivity.getCurrentScene().getName());
      }

      ((TextView) viewGroup.findViewById(R.id.nameErrorText)).setVisibility(View.GONE);

      int lightLevels;
      // Light-level controls are shown only when the selection holds at least one light. For
      // example, with 2 selected lights they become VISIBLE and the rooms-and-lights block below
      // is hidden.
      if (this.mActivity.getLightsSelection().getSelectedLights().size() != 0) {
         lightLevels = View.VISIBLE;
      } else {
         lightLevels = View.GONE;
      }

      int roomAndLightsHeader = lightLevels;
      // Always the opposite of lightLevels: with an empty selection the rooms-and-lights prompt,
      // its buttons and the empty view are shown instead of the light-level controls.
      if (lightLevels == View.GONE) {
         roomAndLightsHeader = View.VISIBLE;
      } else {
         roomAndLightsHeader = View.GONE;
      }

      ((TextView) viewGroup.findViewById(R.id.roomsAndLightsHeader)).setVisibility(roomAndLightsHeader);
      ((Button) viewGroup.findViewById(R.id.selectLights)).setVisibility(roomAndLightsHeader);
      ((Button) viewGroup.findViewById(R.id.roomVisibility)).setVisibility(roomAndLightsHeader);
      ((TextView) viewGroup.findViewById(R.id.lightLevels)).setVisibility(lightLevels);
      ((TextView) viewGroup.findViewById(R.id.editLightLevelsSubtitle)).setVisibility(lightLevels);
      ((Button) viewGroup.findViewById(R.id.learn)).setVisibility(lightLevels);
      ((Button) viewGroup.findViewById(R.id.preview)).setVisibility(lightLevels);

      final TextView emptyView = (TextView) viewGroup.findViewById(R.id.empty);
      emptyView.setVisibility(roomAndLightsHeader);
      // The empty message is pushed down 60 pixels in landscape and 200 in portrait.
      emptyView.setPadding(0, (UiUtils.isInLandScapeMode(mActivity)) ? 60 : 200, 0, 0);
   }

   private void bindLightDimmerView(View itemView, int lightId, int intensity) {
      C4SliderView lightDimmerView = (C4SliderView) itemView.findViewById(R.id.light_dimmer);
      // The light id goes into the tag so mEditDimmerListener knows which light's intensity to
      // store.
      lightDimmerView.setTag(lightId);
      lightDimmerView.setValue(intensity);
      lightDimmerView.addThumbValueChangeListener(mEditDimmerListener);
   }

   private void bindLightSwitchView(View itemView, int lightId, int intensity) {
      Switch lightSwitchView = (Switch) itemView.findViewById(R.id.light_switch);
      lightSwitchView.setTag(lightId);
      // Non-dimmable lights are treated as on/off: any stored intensity above 0 shows as checked,
      // and 0 as unchecked.
      lightSwitchView.setChecked(intensity > 0);
      lightSwitchView.setOnCheckedChangeListener(mSwitchCheckChangeListener);
      // Skips the thumb animation, so a recycled switch shows its new state at once instead of
      // sliding from the previous row's state.
      lightSwitchView.jumpDrawablesToCurrentState();
   }

   @Override
   public void bind(Object... args) {
      // Rows are bound only when verifyArgs accepts the arguments; otherwise even the focus setup
      // below is skipped.
      if (!ArgumentsUtil.verifyArgs(args, Integer.class)) {
         return;
      }
      int type = (Integer) args[0];
      itemView.setTag(type);
      // -2 marks the header row, -3 the footer row; any other value is a light id
      if (type == -2) {
         bindHeaderView(itemView);
      } else if (type == -3) {
         bindFooterView(itemView);
      } else {
         // Light rows whose id is not found in the project keep whatever their views last showed,
         // but still get the focus setup below.
         LightBase light = mActivity.getProject().lightWithID(type);
         if (light != null) {
            View lightInfoView = itemView.findViewById(R.id.label);
            lightInfoView.setClickable(false);
            TextView nameView = (TextView) itemView.findViewById(R.id.name);
            nameView.setText(light.getName());
            nameView.setClickable(false);
            ImageView leddatailView = (ImageView) itemView.findViewById(R.id.led);
            leddatailView.setVisibility(View.GONE);
            int intensity = mActivity.getLightsSelection().getLightIntensity(type);
            // The fan check runs first, so a fan device gets the speed selector even if it also
            // reports itself as dimmable.
            if (light.getDeviceType() == Device.DeviceType.fanDeviceType) {
               bindFanSpeedView(itemView, type, intensity);
            } else if (light.isDimmable()) {
               bindLightDimmerView(itemView, type, intensity);
            } else {
               bindLightSwitchView(itemView, type, intensity);
            }
         }
      }
      // Focus setup runs for header, footer and light rows alike. Header and footer layouts may
      // have no label view, which is why it is null-checked.
      clearFocusableViews();
      setParentFocusable(false);
      View lightInfoView = itemView.findViewById(R.id.label);
      if (lightInfoView != null) {
         addFocusableViews(lightInfoView);
      }
   }

   /**
    * Shared by every switch row; the tag identifies the light. Checked stores 100 and unchecked
    * stores 0.
    */
   private final CompoundButton.OnCheckedChangeListener mSwitchCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
         int lightId = (int) compoundButton.getTag();
         mActivity.getLightsSelection().setLightIntensity(lightId, isChecked ? 100 : 0);
         mActivity.getLightsListFragment().refreshSavingState();
      }
   };

   private final C4SliderView.OnThumbValueChangeListener mEditDimmerListener = new C4SliderView.OnThumbValueChangeListener() {

      @Override
      public void onValueChanged(C4SliderView sliderView, C4SliderView.Thumb thumb, int value, boolean fromUser) {
         int lightId = (int) sliderView.getTag();
         mActivity.getLightsSelection().setLightIntensity(lightId, value);
         // Changes not made by the user still update the stored intensity, but only touch-driven
         // changes refresh the saving state.
         if (fromUser) {
            mActivity.getLightsListFragment().refreshSavingState();
         }
      }

      @Override
      public void onStartTrackingTouch(C4SliderView sliderView, C4SliderView.Thumb thumb, int value) {
      }

      @Override
      public void onStopTrackingTouch(C4SliderView sliderView, C4SliderView.Thumb thumb, int value) {
      }
   };

   private final RadioGroup.OnCheckedChangeListener mFanSpeedChangeListener = new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
         int lightId = (Integer) group.getTag();
         // The checked radio button's position in FanSpeedSelector.fanIds becomes the stored
         // intensity, the same value bindFanSpeedView passes to setSelectedFanSpeed.
         int intensity = FanSpeedSelector.fanIds.indexOf(checkedId);
         // Only non-negative tags are handled; bind uses -2 and -3 for header and footer rows, so
         // negative ids never reach the selection.
         if (lightId >= 0) {
            ((FanSpeedSelector) group).setSelectedFanSpeed(intensity);
            mActivity.getLightsSelection().setLightIntensity(lightId, intensity);
            mActivity.getLightsListFragment().refreshSavingState();
         }
      }
   };

}
