/*
 * An activity that adds nothing to BaseComfortListActivity.
 */
package com.galdetix.lightingandcomfort.activity;

public class ComfortListActivity extends BaseComfortListActivity
{
}
