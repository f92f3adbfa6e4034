/*
 * Keeps Command objects in a doubly linked list under one ReentrantLock, as a bounded blocking
 * queue in which authentication and priority commands go ahead of ordinary ones. add places an
 * authentication command after the leading run of authentication commands, and a priority command
 * after the leading run of authentication-or-priority commands; any other command goes at the
 * tail. take removes from the head, waiting on notEmpty while the list is empty. Each public
 * method takes the lock, and the private link and unlink helpers expect it to be held already.
 * Serialization writes the items in order, then a null, and rebuilds the list by adding them
 * again.
 */
package com.galdetix.util;

import com.galdetix.director.command.Command;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingPriorityCommandQueue implements Serializable
{
    private static final long serialVersionUID = -387911632671998426L;

    static final class Node<Command> {
        Command item;
        Node<Command> prev;
        Node<Command> next;
        
        Node(Command x, Node<Command> p, Node<Command> n) {
            item = x;
            prev = p;
            next = n;
        }
    }

    /**
     * first and last are null together when the list is empty; count tracks the number of nodes
     * and is checked against capacity before each insert.
     */
    transient Node<Command> first;
    transient Node<Command> last;
    private transient int count;
    private final int capacity;

    /**
     * This one lock protects first, last and count; notEmpty and notFull belong to it, so they may
     * only be awaited or signalled while it is held.
     */
    final ReentrantLock lock = new ReentrantLock();
    
    private final Condition notEmpty = this.lock.newCondition();
    
    private final Condition notFull = this.lock.newCondition();
    
    // Inserts behind the leading run of authentication (or priority) commands
    private boolean linkFirstPriority( Command e ) {
        // A full queue makes add return false at once rather than wait for space.
        if ( this.count >= this.capacity ) {
          return false;
        }

        Node<Command> f = this.first;
        Node<Command> insert = null;
        Node<Command> node;
        // Example: for a queue of A1, A2, P1, N1 (authentication, priority, normal), a new
        // authentication command stops after A2 and goes between A2 and P1. A new priority command
        // stops after P1 and goes before N1.
        if ( e.isForAuthentication() )
        {

          while (  f != null && f.item.isForAuthentication())
          {
            insert = f;
            f = f.next;
          }
        }
        else
        {
          while (  f != null && ( f.item.isForAuthentication() || f.item.isPriority() ) )
          {
            insert = f;
            f = f.next;
          }
        }
        // The new node follows insert and precedes f. A null insert makes it the head, a null f
        // makes it the tail, and both null means the list was empty.
        node = new Node<Command>( e, insert, f );
        if ( insert == null )
          this.first = node;
        else
          insert.next = node;

        if ( f == null )
          this.last = node;
        else
          f.prev = node;

        ++this.count;

        this.notEmpty.signal();

        return true;
    }
    
    private boolean linkLast( Command e ) {
        if ( this.count >= this.capacity ) {
            return false;
        }

        Node<Command> l = this.last;
        Node<Command> node = new Node<Command>( e , l , null );
        this.last = node;
        if ( this.first == null ) {
            this.first = node;
        } else {
            l.next = node;
        }

        ++this.count;
        this.notEmpty.signal();

        return true;
    }

    /**
     * count and the links are transient, so they are reset here. The written items are then
     * re-added until the null end marker, and going through add re-applies priority placement.
     */
    private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        this.count = 0;
        this.first = null;
        this.last = null;

        while ( true )
        {
            Command item = (Command)s.readObject();
            if ( item == null )
                break;
            add( item );
        }
    }
    
    /**
     * Loops because await can return with the list still empty, for example on a spurious wakeup.
     * The lock is released during await and reacquired before unlinkFirst runs again.
     */
    private Command takeFirst() throws InterruptedException {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            Command x;
            while (true)
            {
                x = unlinkFirst();
                if ( x != null)
                  return x;
                this.notEmpty.await();
            }
        }
        finally
        {
          lock.unlock();
        }
    }

    /**
     * End nodes go through the head or tail helpers so that first and last stay correct; only
     * interior nodes are spliced here.
     */
    private void unlink(Node<Command> x)
    {
        Node p = x.prev;
        Node n = x.next;
        if ( p == null )
          unlinkFirst();
        else
          if ( n == null )
            unlinkLast();
          else
          {
            p.next = n;
            n.prev = p;
            x.item = null;

            this.count -= 1;
            this.notFull.signal();
          }
    }

    private Command unlinkFirst()
    {
        Node<Command> f = this.first;
        if ( f == null ) {
          return null;
        }

        Node<Command> n = f.next;
        Command item = f.item;
        f.item = null;
        // Self-linking the removed node and clearing its item drops its references into the list
        // and to the command.
        f.next = f;
        this.first = n;
        if ( n == null )
          this.last = null;
        else
          n.prev = null;

        this.count -= 1;
        this.notFull.signal();
        return item;
    }

    private Command unlinkLast() {
        Node last = this.last;
        if ( last == null )
          return null;

        Node prev = last.prev;
        Command item = (Command)last.item;
        last.item = null;
        last.prev = last;
        this.last = prev;
        if ( prev == null )
          this.first = null;
        else
          prev.next = null;

        this.count -= 1;
        this.notFull.signal();
        return item;
    }

    /**
     * Holds the lock so the list cannot change mid-write. The trailing null is the end marker
     * readObject stops on, which is one reason add rejects null commands.
     */
    private void writeObject( ObjectOutputStream s ) throws IOException
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            s.defaultWriteObject();

            for ( Node p = this.first; p != null; p = p.next) {
                s.writeObject( p.item );
            }
            s.writeObject( null );
        } finally {
            lock.unlock();
        }
    }
    
    public BlockingPriorityCommandQueue() {
        this( Integer.MAX_VALUE );
    }
    
    public BlockingPriorityCommandQueue( int capacity )
    {
        if ( capacity <= 0 )
            throw new IllegalArgumentException();
        this.capacity = capacity;
    }
    
    public boolean add(Command e) {
        if ( e == null ) {
            throw new NullPointerException();
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if ( e.isPriority() || e.isForAuthentication() ) {
                return linkFirstPriority( e );
            } else {
                return linkLast( e );
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears every node's links and item, then signals all notFull waiters because the full
     * capacity is free again.
     */
    public void clear() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            Node next;
            for ( Node p = this.first; p != null; p = next) {
                p.item = null;
                next = p.next;
                p.prev = null;
                p.next = null;
            }
            this.first = this.last = null;
            this.count = 0;
            this.notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Matching uses the argument's equals against each item; a null argument returns false without
     * locking.
     */
    public boolean contains( Object o ) {
        if ( o == null ) {
            return false;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            for ( Node p = this.first; p != null; p = p.next )
                if ( o.equals( p.item ) )
                    return true;
            return false;
        } finally {
            lock.unlock();
        }
    }
    
    public int size() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.count;
        } finally {
            lock.unlock();
        }
    }
    
    public Command take() throws InterruptedException {
        return takeFirst();
    }
    
    /**
     * Copies the items head to tail into an array sized to count, so the order matches the order
     * take would return them.
     */
    public Object[] toArray() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
          Object[] a = new Object[this.count];
          int k = 0;
          for ( Node p = this.first; p != null; p = p.next) {
              a[(k++)] = p.item;
          }
          return a;
        } finally {
          lock.unlock();
        }
    }
    
    @Override
    public String toString() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return super.toString();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A too-small array is replaced by a new one of the same component type. When the array has
     * room to spare, the slot after the last item is set to null.
     */
    public <T> T[] toArray( T[] a )
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            if ( a.length < this.count ) {
                a = (T[])Array.newInstance( a.getClass().getComponentType(), this.count );
            }
            int k = 0;
            for ( Node p = this.first; p != null; p = p.next ) {
                a[( k++ )] = (T)p.item;
            }
            if ( a.length > k ) {
                a[k] = null;
            }
            return a;
        } finally {
          lock.unlock();
        }
      }
}
