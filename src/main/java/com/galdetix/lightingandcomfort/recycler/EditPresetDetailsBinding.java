/*
 * Supplies the rows of a thermostat preset editor, where each item is a Pair of strings: a null
 * first element with "name" or "delete" as the second marks the name-editor or delete row, and any
 * other pair is a preset property row. getItemViewTypeFor maps an item to a TYPE value,
 * createContentViewHolder turns that value back into a TYPE through getType and builds the
 * matching view, and bindContentViewHolder hands the item to the holder. Holders share state kept
 * here: field values by key, the set of selected keys, the heat and cool fields, and name text
 * sizing.
 */
package com.galdetix.lightingandcomfort.recycler;

import android.content.Context;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EditPresetDetailsBinding extends DefaultBinding<Pair<String,String>, EditPresetDetailsViewHolder>
{
   static final String TAG = "EditPresetDetailsBinding";

   public static final String NAME_VIEW_TAG = "name";
   public static final String DELETE_VIEW_TAG = "delete";
   public enum TYPE{
      /**
       * The values 3, 4 and 5 follow the declaration order, so each constant's value minus 3
       * equals its ordinal, which getType relies on.
       */
      OTHER(3),DELETE(4),NAME(5);

      int value;

      private TYPE(int v){
         value = v;
      }
   }

   public static final TYPE getType(int i){
      // Reverses TYPE.value by array index. For example, 5 gives index 2, which is NAME. Any value
      // outside 3 to 5 throws ArrayIndexOutOfBoundsException.
      return TYPE.values()[i-3];
   }
   public interface EnableToggleListener {
      void onEnablePresetSettingsToggled(boolean isChecked);
   }

   private Thermostat.PresetNumberField coolField;

   private final View.OnClickListener deleteListener;

   private final EnableToggleListener enableToggleListener;

   private Thermostat.PresetNumberField heatField;

   /**
    * Preset field values keyed by field name. getSelectedPresetValues reads only the keys that are
    * also in selectedPresetFields.
    */
   private final HashMap<String ,String> presetFieldsValues;

   private final String presetName;

   private final HashSet<String> selectedPresetFields;

   private final TextWatcher nameTextWatcher;

   private final Context context;
   private float originalNameTextSize;

   /**
    * Starts at -1 until setNameTextPaddedWidth stores a measured width.
    */
   private int nameTextPaddedWidth;

   public EditPresetDetailsBinding(Context context, String presetName, TextWatcher nameTextWatcher,
                                   View.OnClickListener deleteListener, EnableToggleListener enableToggleListener) {
      super(context);
      this.context = context;
      this.presetName = presetName;
      this.nameTextWatcher = nameTextWatcher;
      this.deleteListener = deleteListener;
      this.enableToggleListener = enableToggleListener;
      this.presetFieldsValues = new HashMap();
      this.selectedPresetFields = new HashSet();
      this.nameTextPaddedWidth = -1;
      // The starting name text size, read once as pixels from the dimension resource.
      this.originalNameTextSize = (float)this.context.getResources().getDimensionPixelSize(R.dimen.lac_edit_preset_text_size);
   }

   public Thermostat.PresetNumberField getCoolField() {
      return this.coolField;
   }

   public final View.OnClickListener getDeleteListener() {
      return this.deleteListener;
   }

   public EnableToggleListener getEnableToggleListener() {
      return this.enableToggleListener;
   }

   public Thermostat.PresetNumberField getHeatField() {
      return this.heatField;
   }

   public int getNameTextPaddedWidth() {
      return this.nameTextPaddedWidth;
   }

   public float getOriginalNameTextSize() {
      return this.originalNameTextSize;
   }

   public HashMap<String, String> getPresetFieldsValues() {
      return this.presetFieldsValues;
   }

   public HashSet<String> getSelectedPresetFields() {
      return this.selectedPresetFields;
   }

   /**
    * Builds a new map holding only the selected keys. A selected key with no entry in
    * presetFieldsValues is mapped to null, and an empty selection gives an empty map.
    */
   public HashMap<String, String> getSelectedPresetValues() {
      Iterator iterator = this.selectedPresetFields.iterator();
      HashMap selectedValues = new HashMap();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         String value = this.presetFieldsValues.get(key);
         selectedValues.put(key, value);
      }

      return selectedValues;
   }

   public void setCoolField(Thermostat.PresetNumberField coolField) {
      this.coolField = coolField;
   }

   public void setHeatField(Thermostat.PresetNumberField heatField) {
      this.heatField = heatField;
   }

   public void setNameTextPaddedWidth(int nameTextPaddedWidth) {
      this.nameTextPaddedWidth = nameTextPaddedWidth;
   }

   public EditPresetDetailsViewHolder bindContentViewHolder(EditPresetDetailsViewHolder holder, Pair<String,String> detail) {
      // A null item is only logged, and the holder is returned unbound.
      if(detail == null){
         Log.e(TAG,"PresetDetail is null!");
      }else {
         holder.bind(detail);
      }
      return holder;
   }

   public EditPresetDetailsViewHolder createContentViewHolder(ViewGroup view, int type) {
      TYPE typeE = getType(type);
      Object itemView;
      EditText et;

      // Switches on the ordinal, so cases 0, 1 and 2 mean OTHER, DELETE and NAME. The default case
      // throws.
      switch(typeE.ordinal()) {
         case 0:
            itemView = this.inflate(R.layout.list_item_preset_property, view);
            break;
         case 1:
            // The delete row is built in code as a plain Button wired to the delete listener given
            // to the constructor.
            itemView = new Button(this.context);
            ((Button)itemView).setBackgroundResource(R.color.tstat_delete_presets_color);
            ((Button)itemView).setText(R.string.lac_thermostat_delete_preset);
            ((Button)itemView).setClickable(true);
            ((Button)itemView).setOnClickListener(this.deleteListener);
            break;
         case 2:
            // Inflated with no parent, so the name row's layout parameters are not taken from the
            // list.
            itemView = LayoutInflater.from(this.context).inflate(R.layout.list_item_edit_preset_name, (ViewGroup)null);
            et = (EditText)((View)itemView).findViewById(R.id.editText);
            et.setText(this.presetName);
            et.addTextChangedListener(this.nameTextWatcher);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et.setImeActionLabel("Done",EditorInfo.IME_ACTION_DONE);
            break;
         default:
            throw new RuntimeException(this.toString() + ": unrecognized Preset Details Type");
      }

      return new EditPresetDetailsViewHolder(this.context, (View)itemView, this, typeE);
   }

   public int getItemViewTypeFor(Pair<String,String> detail) {
      TYPE typeE = null;
      // Name and delete rows are recognised only when the first element is null. The delete type
      // is returned only when a delete listener exists, so, for example, (null, "delete") with no
      // listener maps to OTHER, value 3.
      if (detail.first == null && detail.second.contentEquals(NAME_VIEW_TAG)) {
         typeE = TYPE.NAME;
      } else {
         if (this.deleteListener != null && detail.first == null && detail.second.contentEquals(DELETE_VIEW_TAG)) {
            typeE = TYPE.DELETE;
         } else {
            typeE = TYPE.OTHER;
         }
      }
      return typeE.value;
   }
}
