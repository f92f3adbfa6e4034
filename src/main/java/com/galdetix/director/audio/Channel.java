/*
 * Describes a library channel that can be played, added to or removed from the member library.
 */
package com.galdetix.director.audio;

import com.galdetix.director.data.Result;

public interface Channel extends Result
{
    public boolean addToMemberLibrary();
    public boolean isInLibrary();
    public boolean play();
    public boolean removeFromMemberLibrary();
}
