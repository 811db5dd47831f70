/*
 * Filters a CommandDTO's command list in place for PUT/DELETE traffic, keeping a command only if
 * its operation type and content pass the matching checks. validate switches on the operation
 * type: DELETE goes to checkDelete, UPDATE_CREATE goes to checkUpdateCreate, and any other type is
 * removed. Both routers dispatch on the content's runtime type. The upsert checks require a
 * non-blank id, except for card status, and then the inherited common validation. The deletion
 * checks require only an id and a modifiedOn date. Content of an unknown type, or null content,
 * fails either router and is removed.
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

public class PutDeleteValidationStrategy extends CommonValidationStrategy implements ValidationStrategy {
	public PutDeleteValidationStrategy( CommandDTO commandDto, String ownerId ) {
		super( commandDto, ownerId );
	}

	private static final Logger logger = LoggerFactory.getLogger( PutDeleteValidationStrategy.class );

	private boolean checkSubjectDeletion( Subject subject ) {
		// UUID must be set
		if (StringUtils.isBlank( subject.getId() )) {
			return false;
		}

		// modified on date must be set
		if (subject.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	private boolean checkSubjectUpsert( Subject subject ) {
		// UUID must be set
		if (StringUtils.isBlank( subject.getId() )) {
			return false;
		}

		// rest of the validation
		if (!super.validateSubject( subject )) {
			return false;
		}

		return true;
	}

	private boolean checkCardUpsert( Card card ) {
		// UUID must be set
		if (StringUtils.isBlank( card.getId() )) {
			return false;
		}

		if (!super.validateCard( card )) {
			return false;
		}

		return true;
	}

	private boolean checkCardDeletion( Card card ) {
		// UUID must be set
		if (StringUtils.isBlank( card.getId() )) {
			return false;
		}

		// modified on date must be set
		if (card.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	/**
	 * Unlike the upsert path, the owner id here only has to be non-blank and is not compared with
	 * the owner id held by this strategy.
	 */
	private boolean checkCardStatusDeletion( CardStatus cStatus ) {
		// card id must be set
		if (StringUtils.isBlank( cStatus.getCardId() )) {
			return false;
		}

		// ownerId must be set
		if (StringUtils.isBlank( cStatus.getOwnerId() )) {
			return false;
		}

		// modified on date must be set
		if (cStatus.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	/**
	 * There is no id check: the inherited check requires the card id and an owner id equal to this
	 * strategy's.
	 */
	private boolean checkCardStatusUpsert( CardStatus cStatus ) {

		// everything should be all right
		if (!super.validateCardStatus( cStatus )) {
			return false;
		}

		return true;
	}

	private boolean checkTagUpsert( Tag tag ) {
		// UUID must be set
		if (StringUtils.isBlank( tag.getId() )) {
			return false;
		}

		if (!super.validateTag( tag )) {
			return false;
		}

		return true;
	}

	private boolean checkTagDeletion( Tag tag ) {
		// UUID must be set
		if (StringUtils.isBlank( tag.getId() )) {
			return false;
		}

		// modified on date must be set
		if (tag.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	private boolean checkPhaseUpsert( Phase phase ) {
		// id has to be set
		if (StringUtils.isBlank( phase.getId() )) {
			return false;
		}

		if (!super.validatePhase( phase )) {
			return false;
		}

		return true;
	}

	/**
	 * Phase deletion follows the other deletions: number and duration, which are checked on
	 * upsert, are not required here.
	 */
	private boolean checkPhaseDeletion( Phase phase ) {
		// id has to be set
		if (StringUtils.isBlank( phase.getId() )) {
			return false;
		}

		// modified on date must be set
		if (phase.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	private boolean checkUpdateCreate( Content content ) {
		boolean result = false;

		if (content instanceof CardStatus) {

			result = checkCardStatusUpsert( (CardStatus) content );

		} else if (content instanceof Subject) {

			result = checkSubjectUpsert( (Subject) content );

		} else if (content instanceof Card) {

			result = checkCardUpsert( (Card) content );

		} else if (content instanceof Tag) {

			result = checkTagUpsert( (Tag) content );

		} else if (content instanceof CardToTagRef) {

			result = super.validateCardToTagRef( (CardToTagRef) content );

		} else if (content instanceof Phase) {

			result = checkPhaseUpsert( (Phase) content );

		}

		return result;
	}

	private boolean checkDelete( Content content ) {
		boolean result = false;

		if (content instanceof CardStatus) {

			result = checkCardStatusDeletion( (CardStatus) content );

		} else if (content instanceof Subject) {

			result = checkSubjectDeletion( (Subject) content );

		} else if (content instanceof Card) {

			result = checkCardDeletion( (Card) content );

		} else if (content instanceof Tag) {

			result = checkTagDeletion( (Tag) content );

		} else if (content instanceof CardToTagRef) {

			// Card-to-tag references get the same inherited check whether they are upserted or
			// deleted: card id, tag id and modifiedOn must be present.
			result = super.validateCardToTagRef( (CardToTagRef) content );

		} else if (content instanceof Phase) {

			result = checkPhaseDeletion( (Phase) content );

		}

		return result;
	}

	@Override
	public void validate( CommandDTO dto ) {
		Iterator< Command > it = dto.getCommandList().iterator();
		Command command;
		Content content;
		// True means the command passed and is kept. It is reset to false on each pass, so a
		// failed or unhandled case removes the command.
		boolean delete;
		while (it.hasNext()) {
			command = it.next();

			// should be UPDATE_CREATE or DELETE command

			content = (Content) command.getContent();

			delete = false;

			// Switching on a null operation type throws NullPointerException, which ends
			// validation with the list only partly filtered.
			switch (command.getOperationType()) {
				case DELETE:
					delete = checkDelete( content );
					break;
				case UPDATE_CREATE:
					delete = checkUpdateCreate( content );
					break;
				// other commands are removed
				default:
					delete = false;
					break;
			}

			// Example: a DELETE for a card with its id set but modifiedOn null makes
			// checkCardDeletion return false, so the command is removed here and logged.
			if (!delete) {
				// remove from list
				it.remove();

				logger.debug( "REMOVED before: " + describe( (Content) command.getContent() ) );
			}
		}

	}
}
