/*
 * Filters a CommandDTO's command list in place for POST traffic, removing every command whose
 * content fails the checks here. validate walks the list with an iterator and hands each content
 * to checkContent, which dispatches on the runtime type. Card, subject, tag and phase must carry a
 * non-blank local id before the inherited common checks run. Card status and card-to-tag
 * references go straight to those inherited checks.
 */
package de.obviza.v2.sync.validation;

import de.obviza.sync.domain.Card;
import de.obviza.sync.domain.CardStatus;
import de.obviza.sync.domain.CardToTagRef;
import de.obviza.sync.domain.Content;
import de.obviza.sync.domain.Phase;
import de.obviza.sync.domain.Subject;
import de.obviza.sync.domain.Tag;
import de.obviza.sync.serialization.Command;
import de.obviza.sync.serialization.CommandDTO;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostValidationStrategy extends CommonValidationStrategy implements ValidationStrategy {
	public PostValidationStrategy( CommandDTO commandDto, String ownerId ) {
		super( commandDto, ownerId );
	}

	private static final Logger logger = LoggerFactory.getLogger( PostValidationStrategy.class );

	/**
	 * The instanceof chain is the only dispatch: content of any type outside these six, or null,
	 * leaves result false, so the command is dropped.
	 */
	private boolean checkContent( Content content ) {
		boolean result = false;

		if (content instanceof CardStatus) {

			result = checkCardStatus( (CardStatus) content );

		} else if (content instanceof Subject) {

			result = checkSubject( (Subject) content );

		} else if (content instanceof Card) {

			result = checkCard( (Card) content );

		} else if (content instanceof Tag) {

			result = checkTag( (Tag) content );

		} else if (content instanceof CardToTagRef) {

			result = super.validateCardToTagRef( (CardToTagRef) content );

		} else if (content instanceof Phase) {

			result = checkPhase( (Phase) content );

		}

		return result;
	}

	private boolean checkPhase( Phase phase ) {
		// local id must be set
		if (StringUtils.isBlank( phase.getLocalId() )) {
			return false;
		}

		// rest of the fields should be ok
		if (!super.validatePhase( phase )) {
			return false;
		}

		return true;
	}

	private boolean checkTag( Tag tag ) {
		// local id must be set
		if (StringUtils.isBlank( tag.getLocalId() )) {
			return false;
		}

		// rest of the fields should be ok
		if (!super.validateTag( tag )) {
			return false;
		}

		return true;
	}

	/**
	 * Card status needs no local id; it passes exactly when the inherited validateCardStatus
	 * passes, and that includes matching the owner id given to the constructor.
	 */
	private boolean checkCardStatus( CardStatus cStatus ) {

		// everything should be all right
		if (!super.validateCardStatus( cStatus )) {
			return false;
		}

		return true;
	}

	private boolean checkCard( Card card ) {
		// local id must be set
		if (StringUtils.isBlank( card.getLocalId() )) {
			return false;
		}

		// other fields should be ok - same validation
		if (!super.validateCard( card )) {
			return false;
		}

		return true;
	}

	private boolean checkSubject( Subject subject ) {
		// local id must be set
		if (StringUtils.isBlank( subject.getLocalId() )) {
			return false;
		}

		// other fields should be ok - same validation
		if (!super.validateSubject( subject )) {
			return false;
		}

		return true;
	}

	@Override
	public void validate( CommandDTO dto ) {
		Iterator< Command > it = dto.getCommandList().iterator();
		Command command;
		Content content;
		int tt = 0;
		while (it.hasNext()) {
			command = it.next();

			content = (Content) command.getContent();

			if (!checkContent( content )) {
				// remove from list
				it.remove();

				logger.debug( "REMOVED before: " + describe( (Content) command.getContent() ) );
			}
		}

	}
}
