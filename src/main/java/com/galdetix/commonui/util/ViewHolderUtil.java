/*
 * Forwards a view's focus gain to a fragment by reflection, given only classes and an object. The
 * installed listener passes every focus change on, but only a gain of focus acts.
 */
package com.galdetix.commonui.util;

import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;

import java.lang.reflect.InvocationTargetException;

public class ViewHolderUtil
{
   public static void createOnFocusChangeListener(final View view, final Boolean isInsideView, final Class<?> viewHolderClass, final Class<?> deviceClass, final Object fragment)
   {
      view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            onFocusAtObjectIfNeeded(view, isInsideView, viewHolderClass, deviceClass, fragment, hasFocus);
         }
      });

   }

   public static void onFocusAtObjectIfNeeded(final View view, final Boolean isInsideView, final Class<?> viewHolderClass, final Class<?> deviceClass, final Object fragment, Boolean hasFocus)
   {
      if (hasFocus) {
         // Inside views are clicked as soon as they gain focus, so moving onto them acts as a
         // press.
         if (isInsideView){
            view.performClick();
            view.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
         }

         try
         {
            Object obj = view.getTag();
            Log.i("ViewHolderUtil", "ViewHolderUtil::createOnFocusChangeListener(): view holder obj=" + obj);
            // The tag must be a viewHolderClass, and its public no-arg getValueObject must return
            // a deviceClass instance, before the fragment's public onFocusAtObject(Object) is
            // called; if a check fails, the rest is skipped.
            if (viewHolderClass.isInstance(obj)) {
               obj = viewHolderClass.getMethod("getValueObject").invoke(obj);
               Log.i("ViewHolderUtil", "ViewHolderUtil::createOnFocusChangeListener(): device result=" + obj);
               if (deviceClass.isInstance(obj)){
                  fragment.getClass().getMethod("onFocusAtObject", Object.class).invoke(fragment, obj);
               }
            }
         }
         catch (NoSuchMethodException e)
         {
            // These reflective failures are printed and swallowed, so a mismatch does not stop
            // focus handling.
            e.printStackTrace();
         }
         catch (InvocationTargetException e)
         {
            e.printStackTrace();
         }
         catch (IllegalAccessException e)
         {
            e.printStackTrace();
         }
      }
   }
}
