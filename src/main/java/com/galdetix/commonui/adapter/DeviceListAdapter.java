/*
 * Binds Device objects to list rows made of a name and an icon, and leaves filling the list for a
 * room to subclasses through updateDevices. getView reuses rows through a Holder stored as the
 * view tag. If the device image string is an http URL, the icon is loaded with Picasso; otherwise
 * it is resolved as a drawable resource name. Devices whose remote icon failed to load are
 * remembered by id, so the next attempt sets an error drawable on the request.
 */
package com.galdetix.commonui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.galdetix.commonui.R;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.util.ResourceUtils;
import com.galdetix.util.UrlUtil;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

public abstract class DeviceListAdapter extends ArrayAdapter<Device> {
  protected int _deviceCategory;
  protected final LayoutInflater _layoutInflater;
  /**
   * Holds the ids of devices whose last Picasso load failed; Picasso's success and error callbacks
   * add and remove entries.
   */
  private Set<Integer> failedToLoadIcon = new HashSet<Integer>();

  @Inject
  public DeviceListAdapter(Context context, int deviceCategory) {
    super(context, R.layout.com_list_item);
    this._deviceCategory = deviceCategory;
    _layoutInflater = LayoutInflater.from(context);
  }
  
  
  /**
   * Reassigned on every getView call, it only refers to the row currently being bound.
   */
  protected Holder _holder;

  public static final class Holder {
    public TextView deviceName;
    public ImageView deviceImage;
  }

  
  public int getDeviceCategory() {
    return _deviceCategory;
  }
  
  
  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
      // Recycle views
      if (convertView != null && convertView.getTag() != null) {
        // A recycled view without a Holder tag is not reused, and a new row is inflated instead.
        _holder = (Holder) convertView.getTag();
      } else {
        ViewGroup inflated = (ViewGroup) _layoutInflater.inflate(R.layout.com_list_item, null);
        if (inflated != null) {
          _holder = new Holder();
          
          _holder.deviceName = (TextView) inflated.findViewById(R.id.item_text);
          _holder.deviceImage = (ImageView) inflated.findViewById(R.id.icon);
          
          inflated.setTag(_holder);
          convertView = inflated;
        }
      }
      
      final Device device = getItem(position);
      // Digital audio devices show a fixed string resource instead of their own name.
      String name = device.getDeviceType().equals(Device.DeviceType.digitalAudioDeviceType) ? getContext().getResources().getString(R.string.dir_my_music) : device.getName();
      _holder.deviceName.setText(name);

      int padding = 0;
      
      // Only a DirectorDevice with an icon group gets the padding from the integer resource. Every
      // other row is explicitly reset to 0, because its view may be recycled from a padded row.
      if (device instanceof DirectorDevice && ((DirectorDevice)device).hasIconGroup()) {
    	  padding = getContext().getResources().getInteger(R.integer.com_device_list_item_image_padding);
      }
      
      _holder.deviceImage.setPadding(padding, padding, padding, padding); 
      // Cancels any pending load on the recycled image view, so an earlier row's icon cannot
      // arrive in this row.
      Picasso.with(getContext()).cancelRequest(_holder.deviceImage);

      String iconUrl = device.getDeviceImage(R.dimen.list_item_image_size);
      
      if (UrlUtil.isValidHttpUrl(iconUrl)) {
    	  RequestCreator stringUrlBuilder = Picasso.with(getContext()).load(iconUrl);
    	  stringUrlBuilder.placeholder(device.getDeviceImageDrawable()); 
	      // in case it failed to load before, set the default drawable for errors before retrying
	      if (failedToLoadIcon.contains(device.getId())) {
	        // The error drawable is set only after a previous failure for the same device id, so
	        // first attempts go without it.
	        stringUrlBuilder.error(device.getDeviceImageDrawable());
	      }
	      stringUrlBuilder.into(_holder.deviceImage, new Callback() {
	
	        @Override
	        public void onSuccess() {
	          failedToLoadIcon.remove(device.getId());
	        }
	
	        @Override
	        public void onError() {
	          failedToLoadIcon.add(device.getId());
	        }
	      });
    } else {
    	int imageResourceId = ResourceUtils.getIdentifierFromResourceName(getContext(), iconUrl);
    	int defaultImageResource = ResourceUtils.getIdentifierFromResourceName(getContext(), device.getDefaultDisplayIconName());

    	// A resolved id above 0 counts as found; otherwise the device's default icon name is used.
    	_holder.deviceImage.setImageResource(imageResourceId > 0 ? imageResourceId : defaultImageResource);
    }
      
      return convertView;
  }

  public abstract void updateDevices(Room room);
}
