/*
 * Movie-list request for the genre container; it only sets the container type.
 */
package com.galdetix.director.command;

public class GetGenreMoviesCommand
  extends GetContainerMoviesCommand
{
  public GetGenreMoviesCommand()
  {
    this._containerType = "genre";
  }
}
