/*
 * Movie-list request for the rating container; it only sets the container type.
 */
package com.galdetix.director.command;

public class GetRatingMoviesCommand
  extends GetContainerMoviesCommand
{
  public GetRatingMoviesCommand()
  {
    this._containerType = "rating";
  }
}
