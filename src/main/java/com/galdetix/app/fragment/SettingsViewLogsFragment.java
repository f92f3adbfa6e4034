/*
 * Shows the contents of the file returned by Ln.getLogFile in a text view, loading it on a
 * background AsyncTask. The task reads the file line by line, pauses after each line, and sends
 * text in chunks to the UI thread, where onProgressUpdate appends each chunk to mLog. The fragment
 * is retained; each onActivityCreated cancels any running task and starts a new one from the top
 * of the file, and onDestroy cancels it.
 */
package com.galdetix.app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.app.R;
import com.galdetix.util.Ln;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SettingsViewLogsFragment extends Fragment
{
   /**
    * Chunk threshold in characters: with 100-character lines plus the added line break, 25 lines
    * give 2525, which is over 2500, so that chunk is published.
    */
   private final static long MAX_TEXT_TO_APPEND = 2500;
   /**
    * Pause in milliseconds after each line, so text reaches the view gradually.
    */
   private final static long REFRESH_INTERVAL   = 100;
   
   private TextView          mLog;
   /**
    * Volatile so a write to this field is seen at once by any thread that reads it.
    */
   private volatile LoadFileAsync mLoadFileAsycTask;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.home_fragment_settings_view_logs, container, false);
      // Replaced each time the view is created, and onProgressUpdate appends to whichever view
      // this field holds at that moment.
      mLog = (TextView)v.findViewById(R.id.txt_log);
      return v;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      setRetainInstance(true);
      super.onCreate(savedInstanceState);
   }

   private class LoadFileAsync extends AsyncTask<Void, String, Void>
   {
      @Override
      protected Void doInBackground(Void... params)
      {
         File file = Ln.getLogFile();
         StringBuilder builder = new StringBuilder();
         BufferedReader in = null;

         try
         {
            in = new BufferedReader(new FileReader(file));
            // The loop ends on cancellation, at end of file, or when an IOException leaves it.
            while (!isCancelled())
            {
               String line = in.readLine();
               if (line == null)
               {
                  //finished with the file: show what is left
                  publishProgress(builder.toString());
                  return null;
               }
               // Each line keeps its line break. onProgressUpdate adds one space between chunks.
               builder.append(line).append('\n');
               if (builder.length() > MAX_TEXT_TO_APPEND)
               {
                  //send what we have so far to be appended, then clear the builder
                  publishProgress(builder.toString());
                  // Clearing is safe after publishing, because the published value is an immutable
                  // String copy of the builder.
                  builder.delete(0, builder.length());
               }
               try
               {
                  // cancel(true) interrupts this sleep, so cancellation takes effect without
                  // waiting out the pause.
                  Thread.sleep(REFRESH_INTERVAL);
               }
               catch (InterruptedException e)
               {
                  // An interrupt caused by cancellation is expected and is not logged; the loop
                  // condition then ends the task.
                  if (!isCancelled())
                     Ln.e("VIEW_LOGS", "Error loading log file " + e);
               }
            }
         }
         catch (IOException e)
         {
            Ln.e("VIEW_LOGS", "Error loading log file " + e);
         }
         finally
         {
            // in stays null when opening the file fails, because FileReader throws
            // FileNotFoundException, an IOException, before the assignment.
            if (in != null)
            {
               try
               {
                  in.close();
               }
               catch (IOException e)
               {
                  Ln.e("VIEW_LOGS", "Error closing log file " + e);
               }
            }
         }

         // Reached after cancellation or an I/O error; unlike the end-of-file path, text still in
         // the builder is not published.
         return null;
      }

      @Override
      protected void onProgressUpdate(String... values)
      {
         // append the new chunk to what we have
         super.onProgressUpdate(values);
         mLog.append(values[0] + " ");
      }
   }
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      
      // Cancels a task left from an earlier view before starting a new one, so two tasks do not
      // append to the log view at once.
      if (mLoadFileAsycTask != null)
         mLoadFileAsycTask.cancel(true);
      mLoadFileAsycTask = new LoadFileAsync();
      mLoadFileAsycTask.execute();
   }

   @Override
   public void onDestroy()
   {
      if(mLoadFileAsycTask != null)
         mLoadFileAsycTask.cancel(true);

      super.onDestroy();
   }
}
