package de.obviza.v2.sync.validation;

import de.obviza.sync.domain.Card;
import de.obviza.sync.domain.CardStatus;
import de.obviza.sync.domain.CardToTagRef;
import de.obviza.sync.domain.Phase;
import de.obviza.sync.domain.Subject;
import de.obviza.sync.domain.Tag;
import de.obviza.sync.serialization.CommandDTO;

public interface ValidationStrategy {

	/**
	 * Checks that card is valid for sync.
	 *
	 * Card should have subject id, ownerId and question/answer + modifiedOn date
	 *
	 * @param card
	 * @return true if card is ok
	 */
	boolean validateCard( Card card );

	boolean validateSubject( Subject subject );

	boolean validatePhase( Phase phase );

	boolean validateTag( Tag tag );

	boolean validateCardToTagRef( CardToTagRef cardRef );

	boolean validateCardStatus( CardStatus cardStatus );

	public void validate( CommandDTO dto );

}
