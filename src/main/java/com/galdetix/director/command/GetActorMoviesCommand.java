/*
 * Asks for an actor's movies by setting the container type to actor.
 */
package com.galdetix.director.command;

public class GetActorMoviesCommand extends GetContainerMoviesCommand {
	public GetActorMoviesCommand() {
		_containerType = "actor";
	}
}
