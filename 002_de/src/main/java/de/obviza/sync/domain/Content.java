package de.obviza.sync.domain;

import java.io.Serializable;

/**
 * Payload of a sync command.
 */
public interface Content extends Serializable {

	int getSize();

}
