/*
 * Pairs an actor kind with the hashCode of an image name, for lookup by that hash.
 */
package com.weltarel.catchtheshapeshifter;

public class ActorDef {
	final ActorManager owner;
	public int nameHash;
	public ActorKind type;
	
	ActorDef(ActorManager _owner, String _name, ActorKind _type) {
		owner = _owner;
		nameHash = _name.hashCode();
		type = _type;
	}

}
