package com.galdetix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implements a basic list and notifies all added listeners when items are
 * added or removed from the list.
 */
public class C4NotificationList<T> extends ArrayList<T>
{
    /**
     * List of listeners that should be informed about additions or removals to
     * this list.
     */
    private List<ListUpdateListener> listeners = new ArrayList<ListUpdateListener>();

    /**
     * Each listener gets onAdd or onRemove, then onUpdate with the same list, before the next
     * listener runs. A listener that adds or removes listeners from inside a callback can make
     * this loop throw ConcurrentModificationException.
     */
    private void callListeners( boolean isAdded, ArrayList<T> data )
    {
        for( ListUpdateListener curListener: listeners )
        {
            if( isAdded )
                curListener.onAdd( data );
            else
                curListener.onRemove( data );
            
            curListener.onUpdate( data );
        }
    }

    @Override
    public boolean add( T object )
    {
        boolean res = super.add( object );

        ArrayList<T> data = new ArrayList<T>();
        data.add( object );
        
        if( res ) {
            callListeners( true, data );
        }
        return res;
    }

    @Override
    public boolean addAll( Collection<? extends T> collection )
    {
        boolean res = super.addAll( collection );

        // Adding an empty collection returns false, so no listener is called.
        ArrayList<T> data = new ArrayList<T>( collection );

        if( res ) {
            callListeners( true, data );
        }
        return res;
    }
    
    /**
     * Adds a {@link ListUpdateListener} to the list of listeners that are
     * informed of changes to the list contents.
     * @param listener A {@link ListUpdateListener} who wants to know when the
     * list's contents have changed.
     */
    public void addListUpdateListener( ListUpdateListener listener )
    {
        // A listener already present, by equals, is not added twice.
        if( listeners.contains( listener )) {
            return;
        }
        
        listeners.add( listener );
    }

    @Override
    public void clear()
    {
        ArrayList<T> objectList = new ArrayList<T>();
        objectList.addAll( this );
        
        // Listeners are called before the items leave the list, and are called even when the list
        // is already empty.
        callListeners( false, objectList );
        super.clear();
    }
    
    @Override
    public T remove( int index )
    {
        T object = super.remove( index );
        ArrayList<T> data = new ArrayList<T>();
        data.add( object );
        
        // Removing a null element notifies no one.
        if( object != null )
            callListeners( false, data );
        
        return object;
    }
    
    @Override
    public boolean remove( Object object )
    {
        ArrayList<T> data = new ArrayList<T>();
        boolean rc = super.remove( object );
        if (rc) {
            data.add( (T)object );
            callListeners( false, data );
        }
        return rc;
    }

    @Override
    public boolean removeAll( Collection<?> collection )
    {
        // Returns false if any element of the collection was absent, even when others were
        // removed. Listeners are called with whatever was removed, even an empty list.
        boolean hasChanged = true;
        
        ArrayList<T> data = new ArrayList<T>();
        try
        {
            for(Iterator<?> i = collection.iterator(); i.hasNext();)
            {
                Object object = i.next();
                // Removes one occurrence per element, unlike ArrayList.removeAll: [a, a, b] minus
                // [a] leaves [a, b].
                if( super.remove( object ))
                    data.add( (T)object );
                else
                    hasChanged = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        callListeners( false, data );
        
        return hasChanged;
    }

    /**
     * Removes a {@link ListUpdateListener} from the list of listeners that are
     * informed of changes to the list contents.
     * 
     * @param listener A {@link ListUpdateListener} who no longer needs to know
     * when the list's contents have changed.
     */
    public void removeListUpdateListener( ListUpdateListener listener )
    {
        if( !listeners.contains( listener )) {
            return;
        }

        listeners.remove( listener );
    }

    @Override
    protected void removeRange( int fromIndex, int toIndex )
    {
        // An invalid range is ignored instead of throwing.
        if (fromIndex < 0 || toIndex > size() || fromIndex > toIndex) {
            // Bad request
            return;
        }

        int oldSize = size();

        // Items are collected before removal, while their indices are still valid.
        ArrayList<T> data = new ArrayList<T>();
        // NOTE: toIndex is exclusive
        for( int i = fromIndex; i < toIndex; i++ ) {
            data.add( get( i ));
        }

        super.removeRange( fromIndex, toIndex );

        if( oldSize != size() )
            callListeners( false, data );
    }

    @Override
    public T set( int index, T object )
    {
        T oldObject = super.set( index, object );

        ArrayList<T> data = new ArrayList<T>();
        data.add( object );
        // Only onAdd reports the new object, and only when the replaced element was not null; the
        // replaced element is never reported as removed.
        if( oldObject != null )
            callListeners( true, data );

        return oldObject;
    }

    /**
     * Interface that listeners who want to keep up-to-date on what is in the
     * list should implement.
     */
    public interface ListUpdateListener<T> {
        /**
         * Called when object(s) {@code data} are added to the list.
         * 
         * @param data A list of objects that are added to the list.
         */
        void onAdd( ArrayList<T> data );

        /**
         * Called when the object(s) {@code data} are removed from the list.
         * 
         * @param data A list of objects that are removed from the list.
         */
        void onRemove( ArrayList<T> data );

        /**
         * Called after every addition or removal, with the same objects.
         * @param data A list of objects that were added or removed.
         */
        void onUpdate( ArrayList<T> data );
    }

}
