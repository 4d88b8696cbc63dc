/*
 * Pairs an effect kind with the hashCode of an image name used to find its texture.
 */
package com.weltarel.catchtheshapeshifter;

public class FxDef {
	final ActorManager owner;
	public int nameHash;
	public ActorKind type;
	
	FxDef(ActorManager _owner, String _name, ActorKind _type) {
		owner = _owner;
		nameHash = _name.hashCode();
		type = _type;
	}

}
