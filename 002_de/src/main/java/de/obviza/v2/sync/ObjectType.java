/*
 * Turns entries of the sync queue into upload commands on a CommandDTO, with one enum constant per
 * kind of synced object (card, card status, subject, tag, card-to-tag link, phase), each tied to a
 * fixed integer code. addCommand dispatches on the queue item's operation type to the constant's
 * addDeleteCommand or addUpdateCommand. Update paths load the local object through CardDaoImpl,
 * copy its fields into the matching sync domain object and add it as UPDATE_CREATE; delete paths
 * mostly build that object from the uuids and date stored on the queue item. True is also returned
 * in several cases where the object no longer exists; false is returned when no command could be
 * built, for example because a uuid is missing.
 */
package de.obviza.v2.sync;

import de.obviza.sync.domain.CardStatus;
import de.obviza.sync.domain.CardToTagRef;
import de.obviza.sync.domain.Phase;
import de.obviza.sync.domain.Tag;
import de.obviza.sync.serialization.CommandDTO;
import de.obviza.sync.serialization.OperationType;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.BaseCard;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.ImportableCard;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DataAccessException;
import de.obviza.v2.persistence.dao.media.BaseCardMediaDao;
import de.obviza.v2.service.CardService;

import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The Enum ObjectType.
 */
public enum ObjectType {

  /** The card. */
  CARD(1) {

    // Loads the card by local id; a DataAccessException is taken as the card being gone and
    // reported as handled (true) with nothing added. Otherwise it delegates to
    // addCardUpdateCommand with no skip list.
    @Override
    protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
      Card card;
      try {
        card = cardDao.getCard(syncQueueItem.getObjectId());
      } catch (DataAccessException e) {
        // card or object not found. do nothing
        return true;
      }
      
      // The sync modification date is the card's content modification time if set, otherwise the
      // date the item was queued; either way a new Date is built from the millisecond value.
      Date modifiedOn = card.getContentModifiedOn() != null ? new Date(card.getContentModifiedOn().getTime()) : new Date(syncQueueItem.getDate().getTime());
      return addCardUpdateCommand(command, cardDao, card, modifiedOn, initialSync , null);
    }

    /**
     * Adds the card update command.
     *
     * @param command the command
     * @param cardDao the card dao
     * @param card the card
     * @param date the modification date
     * @param initialSync the initial sync
     * @param skipList the skip list
     * @return true, if successful
     */
    @Override
    public boolean addCardUpdateCommand(CommandDTO command, CardDaoImpl cardDao, Card card, Date date, boolean initialSync, List<String> skipList) {
      // Outside an initial sync, a card without a uuid is not sent and false is returned; during
      // an initial sync it is sent with a null id plus its local id.
      if (!initialSync && card.getUuid() == null) {
        return false;
      }

      de.obviza.sync.domain.Card cardSync = new de.obviza.sync.domain.Card();
      cardSync.setId(card.getUuid());
      cardSync.setLocalId(card.getId().toString());
      
      // list of missing devices in cloud
      // that must not be uploaded
      cardSync.setSkipList(skipList);

      if (card.getCdbId() != null) {
        cardSync.setCdbid(card.getCdbId());
      }
      // Question and answer are loaded separately; their CardText objects are reused below by
      // encodePictures to find the image ids they reference.
      CardText question = cardDao.loadQuestion(card.getId());
      cardSync.setQuestion(question.getText());
      cardSync.setQuestionExample(question.getExample());
      cardSync.setQuestionTranscription(question.getTranscription());
      CardText answer = cardDao.loadAnswer(card.getId());
      cardSync.setAnswer(answer.getText());
      cardSync.setAnswerExample(answer.getExample());
      cardSync.setAnswerTranscription(answer.getTranscription());

      String subjectId;
      // Subject resolution order: the card's own subject, else an existing subject named "???",
      // else a new "???" subject created with the card's subject id.
      Subject subject = cardDao.getSubject((ImportableCard) card);
      if (subject == null) {
        subject = cardDao.getSubjectByName("???");
        if (subject == null) {
          subject = new Subject();
          subject.setName("???");
          subject.setId(card.getSubjectId());
          cardDao.addSubject(subject, true, true, false);
          // A newly created fallback subject is queued at once by calling addCommand on the same
          // command, so its SUBJECT UPDATE_CREATE entry is added before this card's entry; its
          // date is the card's content modification time, or now.
          SyncQueueItem addDeviceTypeSyncQueueItem = new SyncQueueItem();
          addDeviceTypeSyncQueueItem.setObjectType(ObjectType.SUBJECT);
          addDeviceTypeSyncQueueItem.setOperationType(OperationType.UPDATE_CREATE);
          addDeviceTypeSyncQueueItem.setObjectId(subject.getId());
          addDeviceTypeSyncQueueItem.setUuid(subject.getUuid());
          addDeviceTypeSyncQueueItem.setDate(card.getContentModifiedOn() != null ? card.getContentModifiedOn() : new Timestamp((new Date()).getTime()));
          addDeviceTypeSyncQueueItem.getObjectType().addCommand(command, cardDao, addDeviceTypeSyncQueueItem, initialSync);
        }
      }
      // The subject's uuid is preferred; without one the card's local subject id is sent as text,
      // e.g. subject id 7 gives "7".
      subjectId = subject.getUuid();
      if (subjectId == null) {
        subjectId = card.getSubjectId().toString();
      }
      cardSync.setSubjectId(subjectId);
      // The card is not sent (false) when the resulting subject id is null or the literal text
      // "null".
      if (cardSync.getSubjectId() == null) {
        return false;
      } else if (cardSync.getSubjectId().equals("null")) {
        return false;
      }

      // The flipped counterpart is referenced by uuid when it has one, otherwise by its local id
      // as text.
      BaseCard cardToFlip = card.getFlippedCard();
      if (cardToFlip != null) {
        if (cardToFlip.getUuid() != null) {
          cardSync.setOtherCardId(cardToFlip.getUuid());
        } else {
          cardSync.setOtherCardId((String.valueOf(cardToFlip.getId())));
        }
      }

      cardSync.setSwapped(card.isFlipped());
      cardSync.setSwappable(card.isSwappable());

      // Protected cards are sent without question or answer media and without pictures, so their
      // sides must pass the check below on text or example alone.
      if (!card.isProtected()) {
        cardSync.setQuestionMedia(encodeMedia(cardDao, card, card.getMedia().getMediaIdQ(), card.getMedia().getMediaTypeQ()));
        cardSync.setAnswerMedia(encodeMedia(cardDao, card, card.getMedia().getMediaIdA(), card.getMedia().getMediaTypeA()));
        cardSync.setPictures(encodePictures(question, answer, cardDao));
      }

      // Each side needs at least one of text, example or media; pictures are not counted. A card
      // with a blank answer, blank answer example and no answer media returns false and adds
      // nothing.
      if (StringUtils.isBlank(cardSync.getQuestion())
          && StringUtils.isBlank(cardSync.getQuestionExample())
          && cardSync.getQuestionMedia() == null) {
        return false;
      } else if (StringUtils.isBlank(cardSync.getAnswer()) 
          && StringUtils.isBlank(cardSync.getAnswerExample())
          && cardSync.getAnswerMedia() == null) {
        return false;
      }

      cardSync.setModifiedOn(date);
      // The creation date falls back to the current time; the owner is the card's provider, or the
      // sync service's user id when the card has none.
      cardSync.setCreationDate(card.getCreateDate() != null ? new Date(card.getCreateDate().getTime()) : new Date());
      cardSync.setOwnerId(card.getProvider() == null ? cardDao.getSyncService()
          .getUserDnsId() : card.getProvider());

      command.addCommand(cardSync, OperationType.UPDATE_CREATE);

      return true;
    }

    @Override
    protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      // Without a stored uuid no delete command is added, but the item is still reported as
      // handled.
      if (syncQueueItem.getUuid() != null) {
        de.obviza.sync.domain.Card cardSync = new de.obviza.sync.domain.Card();
        cardSync.setId(syncQueueItem.getUuid());
        cardSync.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        command.addCommand(cardSync, OperationType.DELETE);
      }
      return true;
    }

    // Encodes one side's media slots into a map keyed "index;type;mimeType" with MIME Base64 bytes
    // as values. Slots with a null or non-positive id are skipped; type "S" is read through the
    // audio DAO, any other type through the video DAO. For ids {4, null} and types {"S", "V"} only
    // slot 0 is loaded, giving a key starting "0;S;". Loading failures are swallowed, and an empty
    // map becomes null so the blank-side check treats the side as having no media.
    private Map<String, String> encodeMedia(CardDaoImpl cardDao, Card card, Integer mediaIds[], String mediaTypes[]) {

      if (mediaIds == null) {
        return null;
      }
      // The MIME encoder breaks its output into lines of at most 76 characters separated by CRLF.
      Base64.Encoder encoder = Base64.getMimeEncoder();
      Map<String, String> encodedMedia = new HashMap<String, String>();
      for (int i = 0; i < mediaIds.length; i++) {
        if (mediaIds[i] != null && mediaIds[i] > 0) {
          BaseCardMediaDao mediaDao;
          if (mediaTypes[i].equals("S")) {
            mediaDao = cardDao.getAudioDao();
          } else {
            mediaDao = cardDao.getVideoDao();
          }
          try {
            MediaContainer mediaContainer = mediaDao.getContainer(card.getId(), mediaIds[i]);
            encodedMedia.put(i + ";" + mediaTypes[i] + ";" + 
                mediaContainer.getMimeType(), encoder.encodeToString(mediaContainer.getBytes()));
          } catch (Exception e) {
            // ignore
          }
        }
      }
      return encodedMedia.size() > 0 ? encodedMedia : null;
    }

    // Collects image ids referenced in the question and then the answer, loads each image's
    // original bytes and maps the picture URL built from the id to their MIME Base64 encoding. An
    // id referenced on both sides yields the same key, so it is stored once. Images that fail to
    // load are left out, and no pictures at all gives null.
    private Map<String, String> encodePictures(CardText question, CardText answer, CardDaoImpl cardDao) {

      List<Integer> idsQ = CardService.extractImageIds(question);
      List<Integer> idsA = CardService.extractImageIds(answer);
      List<Integer> ids = new Vector<Integer>();
      ids.addAll(idsQ);
      ids.addAll(idsA);

      Base64.Encoder encoder = Base64.getMimeEncoder();
      Map<String, String> encodedMedia = new HashMap<String, String>();

      for (Integer id : ids) {
        try {
          ImageContainer mediaContainer = cardDao.loadImage(id);
          encodedMedia.put(CardService.buildPictureUrl(id),
              encoder.encodeToString(mediaContainer.getOriginalBytes()));
        } catch (Exception e) {
          // ignore
        }
      }

      return encodedMedia.size() > 0 ? encodedMedia : null;
    }
  },

  /** The card status. */
  CARD_STATE(2) {
    // Sends the card's learning state: due date, phase number and status modification time. A card
    // that cannot be loaded is treated as handled (true).
    @Override
    protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
      CardStatus cardStatus = new CardStatus();
      Card card;

      try {
        card = cardDao.getCard(syncQueueItem.getObjectId());
      } catch (DataAccessException e) {
        // card or object not found. do nothing
        return true;
      }

      // Status is only sent for cards that already have a uuid.
      if (card.getUuid() == null) {
        return false;
      }

      // While findQueueItem returns a CARD item with a non-null object id for this card, false is
      // returned and no status is added.
      if (cardDao.getSyncService().findQueueItem(card.getId(), null, ObjectType.CARD).getObjectId() != null) {
        return false;
      }

      cardStatus.setCardId(card.getUuid());
      cardStatus.setLocalId(card.getId().toString());

      // The four generation and queue flags are switched off only around the due-date computation
      // and set to true afterwards, whatever they were before.
      card.setGenerateContentModifiedOn(false);
      card.setGenerateStateModifiedOn(false);
      card.setInsertContentIntoSyncQueue(false);
      card.setInsertStateIntoSyncQueue(false);

      cardStatus.setDueDate(cardDao.getDueDate(card, new Date()));

      card.setGenerateContentModifiedOn(true);
      card.setGenerateStateModifiedOn(true);
      card.setInsertContentIntoSyncQueue(true);
      card.setInsertStateIntoSyncQueue(true);

      cardStatus.setPhase(card.getPhaseNo());
      // The status date prefers the card's status modification time over the queue item's date.
      cardStatus.setModifiedOn(card.getStatusModifiedOn() != null ? new Date(card.getStatusModifiedOn().getTime()) : new Date(syncQueueItem.getDate().getTime()));
      cardStatus.setOwnerId(cardDao.getSyncService().getUserDnsId());
      
      command.addCommand(cardStatus, OperationType.UPDATE_CREATE);

      return true;
    }

    @Override
    protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      // As with cards, nothing is added without a stored uuid; the delete also carries the user's
      // id as owner.
      if (syncQueueItem.getUuid() != null) {
        CardStatus cardStatus = new CardStatus();
        cardStatus.setCardId(syncQueueItem.getUuid());
        cardStatus.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        cardStatus.setOwnerId(cardDao.getSyncService().getUserDnsId());
        command.addCommand(cardStatus, OperationType.DELETE);
      }
      
      return true;
    }

  }, 

  /** The subject. */
  SUBJECT(3) {
    @Override
    protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
     
      de.obviza.sync.domain.Subject subjectSync = new de.obviza.sync.domain.Subject();
      Subject subject = cardDao.getSubject(syncQueueItem.getObjectId());
      // A missing subject counts as handled (true), while an existing subject without a uuid gives
      // false. The modification date falls back to the queue item's date.
      if (subject == null || subject.getUuid() == null) {
        return subject == null;
      }
      
      subjectSync.setLocalId(subject.getId().toString());
      subjectSync.setId(subject.getUuid());
      subjectSync.setName(subject.getName());
      subjectSync
          .setModifiedOn(subject.getModifiedOn() != null ? new Date(subject
              .getModifiedOn().getTime()) : new Date(syncQueueItem.getDate()
              .getTime()));
      subjectSync.setOwnerId(cardDao.getSyncService().getUserDnsId());
      command.addCommand(subjectSync, OperationType.UPDATE_CREATE);
      return true;
    }

    @Override
    protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      if (syncQueueItem.getUuid() != null) {
        de.obviza.sync.domain.Subject subjectSync = new de.obviza.sync.domain.Subject();
        subjectSync.setId(syncQueueItem.getUuid());
        subjectSync.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        subjectSync.setOwnerId(cardDao.getSyncService().getUserDnsId());
        command.addCommand(subjectSync, OperationType.DELETE);
      }
      return true;
    }
  },

  /** The tag. */
  TAG(4) {
    @Override
    protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
      Tag tagSync = new Tag(); 
      de.obviza.v2.model.card.Tag tag = cardDao.getDatabaseContext().getTagDao().findById(syncQueueItem.getObjectId());
      // Unlike the subject case, a missing tag and a tag without a uuid both return false.
      if (tag == null || tag.getUuid() == null) {
        return false;
      }
      
      tagSync.setLocalId(tag.getId().toString());
      tagSync.setId(tag.getUuid());
      tagSync.setName(tag.getName());
      tagSync.setModifiedOn(tag.getModifiedOn() != null ? new Date(tag.getModifiedOn().getTime()) : new Date(syncQueueItem.getDate().getTime()));
      tagSync.setOwnerId(cardDao.getSyncService().getUserDnsId());
      command.addCommand(tagSync, OperationType.UPDATE_CREATE);
      return true;
    }

    @Override
    protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      if (syncQueueItem.getUuid() != null) {
        Tag tagSync = new Tag();
        tagSync.setId(syncQueueItem.getUuid());
        tagSync.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        tagSync.setOwnerId(cardDao.getSyncService().getUserDnsId());
        command.addCommand(tagSync, OperationType.DELETE);
      }
      return true;
    }
  },

  /** The card to tag ref. */
  CARD_TO_TAG_REF(5) {
    // Looks up the tag by the queue item's second object id, which holds the local tag id of the
    // link.
    private de.obviza.v2.model.card.Tag findTagByObject2Id(CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      return cardDao.getDatabaseContext().getTagDao().findById(syncQueueItem.getObject2Id());
    }
    
    private de.obviza.v2.model.card.Tag findTagByUuid(CardDaoImpl cardDao, String tagUuid) {
      return cardDao.getDatabaseContext().getTagDao().findByUuid(tagUuid);
    }
    
    // Prefers the tag uuid stored on the queue item (uuid2) and otherwise reads it from the tag
    // found by second object id; the result is null if neither gives one.
    private String resolveTagUuid(CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      String tagId = syncQueueItem.getUuid2();
      if (tagId == null) {
        //this reference is not uploaded... tag might be saved
        de.obviza.v2.model.card.Tag tag = findTagByObject2Id(cardDao, syncQueueItem);
        if (tag != null) {
          tagId = tag.getUuid();
        }
      }      
      return tagId;
    }
    
    // Card side: the stored uuid, else the uuid of the card loaded by object id; any exception
    // while loading leaves the result null.
    private String resolveCardUuid(CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      String cardId = syncQueueItem.getUuid();
      if (cardId == null) {
        try {
          Card card = cardDao.getCard(syncQueueItem.getObjectId());
          if (card != null) {
            cardId = card.getUuid();
          }
        } catch (Exception e) {
          //card not found
        }
      }
      return cardId;
    }
    
    @Override
    protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      // A link delete is only added when both uuids can be resolved; the item is reported as
      // handled either way.
      String tagId  = resolveTagUuid(cardDao, syncQueueItem);
      String cardId = resolveCardUuid(cardDao, syncQueueItem);
      if (cardId != null && tagId != null) {
        CardToTagRef cardToTagRef = new CardToTagRef();
        cardToTagRef.setCardId(cardId);
        cardToTagRef.setTagId(tagId);
        cardToTagRef.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        command.addCommand(cardToTagRef, OperationType.DELETE);
      }
      return true;
    }

    @Override
    protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
      String tagId = resolveTagUuid(cardDao, syncQueueItem);
      String cardId = resolveCardUuid(cardDao, syncQueueItem);

      // With both uuids resolved, the card must still load and no CARD item for it may remain in
      // the queue before the link is sent.
      if (cardId != null && tagId != null) {
        
        try {
          cardDao.getCard(syncQueueItem.getObjectId());
        } catch (DataAccessException e) {
          // card or object not found. do nothing
          return true;
        }
        
        if (cardDao.getSyncService().findQueueItem(syncQueueItem.getObjectId(), null, ObjectType.CARD).getObjectId() != null) {
          // card is not uploaded until now but card to tag ref was in sync queue before the creation 
          // and even their position where switched.
          return false;
        }
        
        // The tag uuid may come from the queue item while no tag exists under it any more; then
        // the tag found by local id supplies the current uuid, and if that is gone too the item
        // counts as handled.
        de.obviza.v2.model.card.Tag tag = findTagByUuid(cardDao, tagId);
        if (tag == null) {
          tag = findTagByObject2Id(cardDao, syncQueueItem);
          if (tag == null) {
            // tag was deleted
            return true;
          }
          tagId = tag.getUuid();
        }
   
        CardToTagRef cardToTagRef = new CardToTagRef();
        cardToTagRef.setCardId(cardId);
        cardToTagRef.setTagId(tagId);
        cardToTagRef.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        command.addCommand(cardToTagRef, OperationType.UPDATE_CREATE);
        return true;
      }
      //test tag existence to distinguish the error TAG vs. CARD
      return findTagByObject2Id(cardDao, syncQueueItem) == null;
    }
  },

  /** The phase. */
  PHASE(6) {
    @Override
    protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
      Phase phaseSync = new Phase();
      // The phase is taken from the user's phases by the queue item's object id, which is also
      // sent as the phase number; a missing phase counts as handled.
      de.obviza.v2.model.Phase phase = (de.obviza.v2.model.Phase) cardDao.getUser().getPhases().get(syncQueueItem.getObjectId());
      if (phase == null) {
        return true;
      }

      if (phase.getUuid() != null) {
        phaseSync.setLocalId(syncQueueItem.getObjectId().toString());
        phaseSync.setId(phase.getUuid());
        phaseSync.setNumber(syncQueueItem.getObjectId());
        phaseSync.setDuration(phase.getDuration());
        phaseSync.setModifiedOn(phase.getModifiedOn() != null ? new Date(phase
            .getModifiedOn().getTime()) : new Date(syncQueueItem.getDate()
            .getTime()));
        phaseSync.setOwnerId(cardDao.getSyncService().getUserDnsId());
        command.addCommand(phaseSync, OperationType.UPDATE_CREATE);
        return true;
      }
      // A phase without a uuid is not sent and gives false.
      return false;
    }

    @Override
    protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
      // Nothing is added without a stored uuid; the item still counts as handled.
      if (syncQueueItem.getUuid() != null) {
        Phase phaseSync = new Phase();
        phaseSync.setId(syncQueueItem.getUuid());
        phaseSync.setModifiedOn(new Date(syncQueueItem.getDate().getTime()));
        phaseSync.setOwnerId(cardDao.getSyncService().getUserDnsId());
        command.addCommand(phaseSync, OperationType.DELETE);
      }
      return true;
    }
  };

  /** The Constant byCode. */
  private static final Map<Integer, ObjectType> byCode;

  static {
    // Builds the code lookup once at class initialisation; fromCode returns null for a code with
    // no constant, e.g. 7 or null.
    byCode = new HashMap<Integer, ObjectType>();
    for (ObjectType v : values()) {
      byCode.put(v.code, v);
    }
  }

  /**
   * From code.
   *
   * @param code the code
   * @return the object type
   */
  public static ObjectType fromCode(Integer code) {
    return byCode.get(code);
  }

  /** The code. */
  private final int code;

  /**
   * Instantiates a new object type.
   *
   * @param code the code
   */
  ObjectType(int code) {
    this.code = code;
  }

  /**
   * To string.
   *
   * @return the string
   */
  @Override
  public String toString() {
    // Returns the numeric code, so CARD prints as "1"; name() still gives the constant's name.
    return Integer.toString(code);
  }

  /**
   * Adds the command.
   *
   * @param command the command
   * @param cardDao the card dao
   * @param syncQueueItem the sync queue item
   * @param initialSync the initial sync
   * @return true, if successful
   */
  public boolean addCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
    // Any operation type other than DELETE, including null, takes the update path.
    return OperationType.DELETE.equals(syncQueueItem.getOperationType()) ? addDeleteCommand(command, cardDao, syncQueueItem) : addUpdateCommand(command, cardDao, syncQueueItem, initialSync);
  }

  /**
   * Adds the update command.
   *
   * @param command the command
   * @param cardDao the card dao
   * @param syncQueueItem the sync queue item
   * @param initialSync the initial sync
   * @return true, if successful
   */
  protected boolean addUpdateCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem, boolean initialSync) {
    // Every constant overrides this and addDeleteCommand, so these base bodies are only reached by
    // a constant that lacks an override.
    throw new ApplicationException("Base addUpdateDTOCommand should not be called");
  }

  /**
   * Adds the delete command.
   *
   * @param command the command
   * @param cardDao the card dao
   * @param syncQueueItem the sync queue item
   * @return true, if successful
   */
  protected boolean addDeleteCommand(CommandDTO command, CardDaoImpl cardDao, SyncQueueItem syncQueueItem) {
    throw new ApplicationException("Base addDeleteDTOCommand should not be called");
  }
  
  public boolean addCardUpdateCommand(CommandDTO dto, CardDaoImpl cardDaoImpl, Card card,  Date date, boolean initialSync, List<String> skipList) {
    // Only CARD overrides addCardUpdateCommand; calling it on any other constant throws
    // ApplicationException.
    throw new ApplicationException("Base addUpdateDTOCommand should not be called");
  }

}
