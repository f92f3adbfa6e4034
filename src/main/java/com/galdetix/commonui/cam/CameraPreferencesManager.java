/*
 * Keeps per-project camera display settings (camera id, scale and mode) in one JSON document, read
 * through getCameraData and written through putCameraData from CameraPreferences. Loading parses
 * the "projects" array into CameraDisplayArray entries keyed by common name. The public methods
 * pick the entry for the director's common name, edit its list in place, then serialize every
 * entry back. The shared instance is built by the first getInstance call.
 */
package com.galdetix.commonui.cam;

import android.content.Context;
import android.text.TextUtils;

import com.galdetix.director.Director;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraPreferencesManager extends CameraPreferences
{
    private static final String TAG = "CameraPreferencesManager";
    /**
     * Built on the first getInstance call; later calls return it and ignore their context,
     * director and retain arguments.
     */
    private static CameraPreferencesManager mPreferences;

    private static final String COMPONENT_TYPE = "component_type";
    private static final String PROJECTS = "projects";
    private static final String COMMON_NAME = "common_name";
    private static final String PROPERTIES = "properties";
    private static final String CAMERA_ID = "camera_id";
    private static final String CAMERA_SCALE = "camera_scale";
    private static final String CAMERA_MODE = "camera_mode";

    private ArrayList<CameraDisplayArray> _arrays = new ArrayList<CameraDisplayArray>();
    /**
     * Points at the list held inside an entry of _arrays, not a copy, so edits through it are what
     * putCameraPreferences writes out.
     */
    private ArrayList<CameraDisplayObject> _data;
    private String _commonName;
    private Director _director = null;

    public CameraPreferencesManager(Context context, Director director, boolean retain)
    {
        super(context, retain);
        _director = director;
        // With no director, _commonName stays null and lookups match only an entry whose name is
        // also null.
        if (_director != null)
            _commonName = _director.getCommonName();

        getCameraPreferences();
    }

    public static CameraPreferencesManager getInstance(Context context, Director director, boolean retain)
    {
        if (mPreferences == null)
            mPreferences = new CameraPreferencesManager(context, director, retain);

        return mPreferences;
    }

    private void getCameraPreferences()
    {
        String cameraData = getCameraData();

        // Empty stored data returns before the clear below, so _arrays keeps whatever it already
        // held.
        if (TextUtils.isEmpty(cameraData))
            return;
        
        Ln.v(TAG, "getCameraPreferences: " + cameraData);
        // Clearing makes a reload replace the entries rather than append duplicates; a JSON error
        // partway leaves only the projects read before it.
        _arrays.clear();
        try
        {
            JSONObject json = new JSONObject(cameraData);

            JSONArray projectArray = json.getJSONArray(PROJECTS);
            getProjectsFromJSON(projectArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ln.e(TAG, "createCameraJSONObject - exception: " + e.getMessage());
        }

    }

    private void getProjectsFromJSON(JSONArray array) throws JSONException
    {
        if (array != null)
        {
            for (int i = 0, size = array.length(); i < size; i++)
            {
                JSONObject projectSettingObject = array.getJSONObject(i);
                getProjectFromJSON(projectSettingObject);
            }
        }
    }

    /**
     * common_name is required, and a missing one throws and stops reading all later projects.
     * Projects with an empty name or a missing or empty camera list are dropped.
     */
    private void getProjectFromJSON(JSONObject projectSettings) throws JSONException
    {
        if (projectSettings != null)
        {
            String commonName = projectSettings.getString(COMMON_NAME);
            if (TextUtils.isEmpty(commonName))
                return;
            // optJSONArray gives null for a missing key instead of throwing, unlike getString
            // above.
            JSONArray cameras = projectSettings.optJSONArray(PROPERTIES);
            if (cameras != null && cameras.length() > 0)
            {
                CameraDisplayArray item = new CameraDisplayArray(commonName, readJSONArray(cameras));
                _arrays.add(item);
            }
        }
    }

    private ArrayList<CameraDisplayObject> readJSONArray(JSONArray camerasArray) throws JSONException
    {
        ArrayList<CameraDisplayObject> arrayList = new ArrayList<CameraDisplayObject>();

        for (int i = 0, size = camerasArray.length(); i < size; i++)
        {
            JSONObject object = camerasArray.getJSONObject(i);
            if (object != null)
            {
                // getInt and getBoolean throw when a key is missing or has the wrong type, which
                // aborts the rest of the load in getCameraPreferences.
                arrayList.add(new CameraDisplayObject(object.getInt(CAMERA_ID), object.getInt(CAMERA_SCALE), object.getBoolean(CAMERA_MODE)));
            }
        }

        return arrayList;
    }

    /**
     * Returns the live list of the first entry whose name matches, so callers that change it
     * change _arrays.
     */
    private ArrayList<CameraDisplayObject> getCameraArray(String commonName)
    {
        for (CameraDisplayArray arrayObject : _arrays)
        {
            if (TextUtils.equals(arrayObject.getCommonName(), commonName))
                return arrayObject.getArray();
        }
        return null;
    }

    public void updateCameraPreferences()
    {
        // Reloads from storage first, so the pruning works on the saved state rather than on
        // earlier unsaved in-memory edits.
        getCameraPreferences();
        _data = getCameraArray(_commonName);
        if (_data != null)
        {
            // loop through cameras in list and remove any that aren't in the current project's list of cameras.
            Iterator<CameraDisplayObject> it = _data.iterator();

            while (it.hasNext())
            {
                CameraDisplayObject cameraDisplayObject = it.next();
                // A camera is dropped only when a director and project exist and the project has
                // no camera with that id; without a director or project nothing is removed.
                if (cameraDisplayObject != null && _director != null && _director.getProject() != null &&
                        _director.getProject().getCameraById(cameraDisplayObject.getId()) == null)
                {
                    Ln.v(TAG, "Removing camera: " + cameraDisplayObject.getId());
                    it.remove();
                }
            }

            // Writes back only when the current project has an entry; otherwise storage is left
            // untouched.
            putCameraPreferences();
        }
    }

    public void createOrUpdateCamera(CameraDisplayObject camera)
    {
        // Unlike the other public methods this does not reload first, so it edits whatever was
        // last loaded.
        _data = getCameraArray(_commonName);

        if (_data != null)
        {
            // For stored ids [3, 7], camera id 7 gives index 1 and goes to updateCamera, while id
            // 9 gives -1 and is appended.
            int index = findCameraDisplayObject(camera.getId());

            if (index == -1)
                _data.add(camera);
            else
                updateCamera(camera);
        }
        else
        {
            // The empty entry is added even for an empty name, but it is saved without a
            // properties key and getProjectFromJSON drops it on the next load.
            _arrays.add(new CameraDisplayArray(_commonName, new ArrayList<CameraDisplayObject>()));
            if (!TextUtils.isEmpty(_commonName))
            {
                _data = getCameraArray(_commonName);
                if (_data != null)
                    _data.add(camera);
            }
        }

        putCameraPreferences();
    }

    public CameraDisplayObject getCameraDisplayObject(int id)
    {
        // Reloads so the returned object reflects what is currently stored.
        getCameraPreferences();
        _data = getCameraArray(_commonName);
        if (_data != null)
        {
            int index = findCameraDisplayObject(id);
            if (index == -1)
                return null;
            else
                return _data.get(index);
        }
        return null;
    }

    private void updateCamera(CameraDisplayObject camera)
    {

        // Copies scale and mode into the stored object instead of replacing it, so existing
        // references to that object see the new values.
        int size = _data.size();
        for (int i = 0; i < size; i++)
        {
            if (_data.get(i).getId() == camera.getId())
            {
                _data.get(i).setScale(camera.getScale());
                _data.get(i).setMode(camera.getMode());
                return;
            }
        }
    }

    /**
     * Linear scan of _data returning the position of the first matching id; _data must be non-null
     * before this is called.
     */
    private int findCameraDisplayObject(int id)
    {
        int index = 0;
        for (CameraDisplayObject object : _data)
        {
            if (id == object.getId())
                return index;

            index++;
        }
        return -1;
    }

    private void putCameraPreferences()
    {

        JSONObject componentObject = null;
        try {
            componentObject = createCameraJSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            Ln.e(TAG, "createCameraJSONObject - exception: " + e.getMessage());
        }

        // When serialization fails nothing is written and the previously stored data stays.
        if (componentObject != null)
        {
            Ln.v(TAG, "putCameraPreferences: " + componentObject.toString());
            putCameraData(componentObject.toString());
        }
    }

    private JSONObject createCameraJSONObject() throws JSONException
    {
        JSONObject component = new JSONObject();
        // Every saved document carries this fixed component type marker beside the projects array.
        component.put(COMPONENT_TYPE,"c4global");
        
        JSONArray projects = new JSONArray();
        for (CameraDisplayArray arrayObject : _arrays)
        {
            JSONObject project = new JSONObject();
            project.put(COMMON_NAME, arrayObject.getCommonName());

            JSONArray array = createCameraJSONArray(arrayObject.getArray());
            // A project with an empty camera list is saved without properties, so it is dropped
            // when read back.
            if (array != null && array.length() > 0)
                project.put(PROPERTIES, array);
            
            projects.put(project);
        }
        
        component.put(PROJECTS, projects);
        return component;
    }

    private JSONArray createCameraJSONArray(ArrayList<CameraDisplayObject> array) throws JSONException
    {
        if (array != null)
        {
            JSONArray jsonArray = new JSONArray();

            for (CameraDisplayObject camDisplayObject : array)
            {
                JSONObject item = new JSONObject();

                item.put(CAMERA_ID, camDisplayObject.getId());
                item.put(CAMERA_SCALE, camDisplayObject.getScale());
                item.put(CAMERA_MODE, camDisplayObject.getMode());

                jsonArray.put(item);
            }

            return jsonArray;
        }
        // Null only when an entry holds a null list, which makes the caller omit the properties
        // key.
        return null;
    }

    /**
     * The camera display preferences stored for one project, identified by its common name.
     */
    public class CameraDisplayArray
    {
        private ArrayList<CameraDisplayObject> _data     = new ArrayList<CameraDisplayObject>();
        private String                         _commonName;

        CameraDisplayArray(String inCommonName, ArrayList<CameraDisplayObject> inData)
        {
            _commonName = inCommonName;
            // Keeps the list reference it is given, replacing the default empty list, so the
            // caller and this entry share one list.
            _data = inData;
        }

        public ArrayList<CameraDisplayObject> getArray()
        {
            return _data;
        }

        public String getCommonName()
        {
            return _commonName;
        }
    }
}
