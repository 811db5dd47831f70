package de.obviza.v2.sync.validation;

import de.obviza.sync.domain.Card;
import de.obviza.sync.domain.CardStatus;
import de.obviza.sync.domain.CardToTagRef;
import de.obviza.sync.domain.Content;
import de.obviza.sync.domain.Phase;
import de.obviza.sync.domain.Subject;
import de.obviza.sync.domain.Tag;
import de.obviza.sync.serialization.CommandDTO;

import org.apache.commons.lang3.StringUtils;

public abstract class CommonValidationStrategy implements ValidationStrategy {
	protected CommandDTO cmdDto;
	protected String ownerId;

	public CommonValidationStrategy( CommandDTO commandDto, String ownerId ) {
		this.cmdDto = commandDto;
		this.ownerId = ownerId;
	}

	/**
	 * Checks that card is valid for sync.
	 *
	 * Card should have subject id, ownerId and question/answer + modifiedOn date
	 *
	 * @return true if card is ok
	 */
	@Override
	public boolean validateCard( Card card ) {

		// subject has to be set
		if (StringUtils.isBlank( card.getSubjectId() )) {
			return false;
		}

		// ownerId field must be set
		if (StringUtils.isBlank( card.getOwnerId() )) {
			return false;
		}

		// at least one of the fields - question or answer has to be set
		if (!StringUtils.isNotBlank( card.getQuestion() )
				&& (card.getQuestionMedia() == null || card.getQuestionMedia().isEmpty())
				&& !StringUtils.isNotBlank( card.getAnswer() )
				&& (card.getAnswerMedia() == null || card.getAnswerMedia().isEmpty())) {
			return false;
		}

		// modified on must be set
		if (card.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean validateSubject( Subject subject ) {
		// ownerId field must be set - must correspond with user ownerId
		if (StringUtils.isBlank( subject.getOwnerId() ) || !subject.getOwnerId().equals( ownerId )) {
			return false;
		}

		// name
		if (StringUtils.isBlank( subject.getName() )) {
			return false;
		}

		// modified on must be set
		if (subject.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean validatePhase( Phase phase ) {
		// ownerId field must be set - must correspond with user ownerId
		if (StringUtils.isBlank( phase.getOwnerId() ) || !phase.getOwnerId().equals( ownerId )) {
			return false;
		}

		// modified on must be set
		if (phase.getModifiedOn() == null) {
			return false;
		}

		// number
		if (phase.getNumber() == null || phase.getNumber().intValue() < -1) {
			return false;
		}

		// duration
		if (phase.getDuration() == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean validateTag( Tag tag ) {
		// ownerId field must be set - must correspond with user ownerId
		if (StringUtils.isBlank( tag.getOwnerId() ) || !tag.getOwnerId().equals( ownerId )) {
			return false;
		}

		if (StringUtils.isBlank( tag.getOwnerId() )) {
			return false;
		}

		// modified on must be set
		if (tag.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean validateCardToTagRef( CardToTagRef cardRef ) {
		// card id
		if (StringUtils.isBlank( cardRef.getCardId() )) {
			return false;
		}

		// tag id
		if (StringUtils.isBlank( cardRef.getTagId() )) {
			return false;
		}

		// modified on must be set
		if (cardRef.getModifiedOn() == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean validateCardStatus( CardStatus cStatus ) {
		// card ID must be set
		if (StringUtils.isBlank( cStatus.getCardId() )) {
			return false;
		}

		// ownerId field must be set - must correspond with user ownerId
		if (StringUtils.isBlank( cStatus.getOwnerId() ) || !cStatus.getOwnerId().equals( ownerId )) {
			return false;
		}

		// modified on must be set
		if (cStatus.getModifiedOn() == null) {
			return false;
		}

		// phase
		if (cStatus.getPhase() == null) {
			return false;
		}

		return true;
	}

	protected String describe( Content content ) {
		String s = null;

		if (content instanceof CardStatus) {
			s = ((CardStatus) content).toString();
		} else if (content instanceof Subject) {
			s = ((Subject) content).toString();
		} else if (content instanceof Card) {
			s = ((Card) content).toString();
		} else if (content instanceof Tag) {
			s = ((Tag) content).toString();
		} else if (content instanceof CardToTagRef) {
			s = ((CardToTagRef) content).toString();
		} else if (content instanceof Phase) {
			s = ((Phase) content).toString();
		}
		return s;
	}
}
