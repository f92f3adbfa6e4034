/*
 * Lets callers re-show or dismiss a media-service dialog without knowing its concrete class.
 */
package com.galdetix.listenandwatch.ui.mediaservice.dialog;

public interface IMediaServiceDialogFragment
{
    public void show();
    public void dismissAllowingStateLoss();
}
