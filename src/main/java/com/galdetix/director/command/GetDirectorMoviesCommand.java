/*
 * Movie-list request for the director container; it only sets the container type.
 */
package com.galdetix.director.command;

public class GetDirectorMoviesCommand
  extends GetContainerMoviesCommand
{
  public GetDirectorMoviesCommand()
  {
    this._containerType = "director";
  }
}
