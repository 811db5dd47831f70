/*
 * Stores and reads a user's tags and the links between tags and cards (the item_tag rows) over
 * plain JDBC against the injected DataSource. attachTag and saveCardTags combine the lookups,
 * inserts and link helpers so that a card ends up linked to persisted tags, creating a tag row
 * when no visible tag of that name exists. When a SyncService is passed, each write that reaches
 * its notify step reports the change to it; with null, only the database is touched. Each method
 * takes its own connection, and every SQLException is logged and swallowed, so callers get null,
 * an empty collection or false instead of an exception.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.model.card.BaseCard;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.user.User;
import de.obviza.v2.service.SyncService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagDaoImpl {

    private static final Logger logger = LoggerFactory.getLogger(TagDaoImpl.class);

    /**
     * Must be set before any query method runs, because every method gets its connection through
     * getDataSource().
     */
    DataSource dataSource;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A tag without an id is resolved by name first. An existing visible tag of that user and name
     * is reused; otherwise a new row is inserted carrying only name and user, so insert supplies
     * uuid and modification time. The returned tag may therefore be a different object from the
     * argument and always carries the database id when the insert succeeded.
     */
    public Tag attachTag(Tag tag, BaseCard card, SyncService syncService) {
        User user = tag.getUser();
        if (tag.getId() == null) {
            Tag dbTag = findByUserAndName(tag.getUser(), tag.getName());
            if (dbTag == null) {
                tag = insert(new Tag(tag.getName(), null, null, user), syncService);
            } else {
                tag = dbTag;
            }
        }
        // The link check matches by id or by name, so a card already linked to any same-named tag
        // of this user is not linked a second time.
        if (!isLinkedToItem(card.getId(), tag)) {
            linkTag(card, tag, syncService);
        }
        return tag;
    }

    /**
     * Replaces the card's whole tag set for this user: every existing link is dropped first, then
     * each tag in card.getTags() is attached again. Because the links were just removed, a link is
     * skipped only when the same tag appears twice in the list; for [work, work] the first attach
     * links it and the second finds that link and returns the same tag.
     */
    public Collection<Tag> saveCardTags(BaseCard card, User user, SyncService syncService) {
        Collection<Tag> result = new ArrayList<Tag>();
        removeCardTags(user, card, syncService);

        for (Tag tag : card.getTags()) {
            tag.setUser(user);
            result.add(attachTag(tag, card, syncService));
        }

        // The card's tags are swapped for the persisted instances so callers see database ids.
        card.setTags(result);
        return result;
    }

    public Tag findById(Integer id) {
        Tag result = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql = "SELECT * FROM tag WHERE id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            // Only id, name, uuid and modified_on are read; the returned tag carries neither user
            // nor visible flag, so callers needing those must set them.
            statement.setLong(1, id);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                result = new Tag(id, resultSet.getString("name"), resultSet
                        .getString("uuid"), resultSet.getTimestamp("modified_on"));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    public Tag findByUuid(String uuid) {
        Tag result = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql = "SELECT * FROM tag WHERE uuid = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, uuid);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                result = new Tag(resultSet.getInt("id"), resultSet.getString("name"),
                        resultSet.getString("uuid"), resultSet.getTimestamp("modified_on"));
                // Unlike the other finders, the visible flag is copied from the row here.
                result.setVisible(resultSet.getBoolean("visible"));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    public Collection<Tag> findByItemId(User user, Integer cardId) {
        Collection<Tag> result = new ArrayList<Tag>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // The WHERE conditions on t.visible and t.user_id drop links whose tag row is absent, so
        // the left join yields only links to visible tags owned by this user.
        String sql =
                "SELECT t.id, t.name, t.uuid, t.modified_on FROM item_tag it LEFT JOIN tag t ON t.id = it.tag_id "
                        + "WHERE t.visible = true AND it.item_id = ? AND t.user_id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, cardId);
            statement.setLong(2, user.getId());
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                result.add(new Tag(resultSet.getInt("id"), resultSet.getString("name"),
                        resultSet.getString("uuid"), resultSet.getTimestamp("modified_on")));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    /**
     * Compares names case-insensitively and, for a stored tag, excludes its own row so renaming a
     * tag to its current name is not reported as a duplicate.
     */
    public boolean isDuplicateName(Tag tag) {
        boolean result = false;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql = "SELECT 1 FROM tag WHERE " + (tag.getId() != null ? "id <> ? AND " : "")
                + "user_id = ? AND LOWER(name) = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            // The parameter index depends on whether the id clause was added. With id 7 the
            // bindings are 1=7, 2=user id, 3=lowercased name; for a new tag they are 1=user id,
            // 2=lowercased name.
            int count = 1;
            if (tag.getId() != null) {
                statement.setInt(count++, tag.getId());
            }
            statement.setLong(count++, tag.getUser().getId());
            statement.setString(count++, tag.getName().toLowerCase());
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                result = true;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    public Collection<Tag> findVisibleByUser(User user) {
        Collection<Tag> result = new ArrayList<Tag>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql = "SELECT * FROM tag WHERE visible = true AND user_id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, user.getId());
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                result.add(new Tag(resultSet.getInt("id"), resultSet.getString("name"),
                        resultSet.getString("uuid"), resultSet.getTimestamp("modified_on")));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    public Tag findByUserAndName(User user, String name) {
        Tag result = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // The name comparison here is exact, unlike isDuplicateName, so "Work" and "work" are
        // different tags to attachTag.
        String sql = "SELECT * FROM tag WHERE visible = true AND user_id = ? AND name = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, user.getId());
            statement.setString(2, name);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                result =
                        new Tag(resultSet.getInt("id"), resultSet.getString("name"), resultSet
                                .getString("uuid"), resultSet.getTimestamp("modified_on"));
                // The caller's user is attached so the result can go straight to the link methods,
                // which read tag.getUser().
                result.setUser(user);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    public Collection<Tag> findBySubjectId(User user, Integer subjectId) {
        Collection<Tag> result = new ArrayList<Tag>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // The table name is built from the user id, since JDBC cannot bind a table name; user 42
        // reads card_42. DISTINCT collapses the repeated rows produced when one tag is linked to
        // several cards of the subject.
        String sql =
                "SELECT DISTINCT t.id, t.name, t.uuid, t.modified_on FROM card_" + user.getId()
                        + " c LEFT JOIN item_tag it ON c.cardId = it.item_id "
                        + "LEFT JOIN tag t ON t.id = it.tag_id "
                        + "WHERE t.visible = true AND t.user_id = ? AND c.subjectId = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, user.getId());
            statement.setInt(2, subjectId);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                result.add(new Tag(resultSet.getInt("id"), resultSet.getString("name"),
                        resultSet.getString("uuid"), resultSet.getTimestamp("modified_on")));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    public Tag insert(Tag tag, SyncService syncService) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // A client id is generated only when sync is on and the tag has no uuid yet; with sync off
        // or no service the uuid may be stored as null.
        if (syncService != null && syncService.isSyncEnabled() && tag.getUuid() == null) {
            tag.setUuid(SyncService.generateClientId());
        }
        // Any sync service, enabled or not, forces a fresh timestamp; without one, a timestamp
        // already on the tag is kept and only a missing one is filled.
        if (syncService != null || tag.getModifiedOn() == null) {
            tag.setModifiedOn(new Timestamp(new Date().getTime()));
        }
        String sql =
                "INSERT INTO tag (user_id, name, uuid, modified_on, visible)"
                        + " VALUES (?, ?, ?, ?, ?)";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            statement.setLong(1, tag.getUser().getId());
            statement.setString(2, tag.getName());
            statement.setString(3, tag.getUuid());
            statement.setTimestamp(4, tag.getModifiedOn());
            statement.setBoolean(5, tag.isVisible());
            statement.executeUpdate();
            // The generated key becomes the tag id; if the driver returns no key the id stays as
            // it was.
            if ((resultSet = statement.getGeneratedKeys()).next()) {
                tag.setId(resultSet.getInt(1));
            }
            // The change is reported only after the insert succeeded, since an SQLException skips
            // this step.
            if (syncService != null) {
                syncService.onTagChanged(tag);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return tag;
    }

    public Tag update(Tag tag, SyncService syncService) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // Unlike insert, a missing uuid is always filled, with a random UUID rather than a sync
        // client id.
        if (tag.getUuid() == null) {
            tag.setUuid(UUID.randomUUID().toString());
        }
        // An existing modification time is kept; only a missing one is set, and only when a sync
        // service is given.
        if (syncService != null && tag.getModifiedOn() == null) {
            tag.setModifiedOn(new Timestamp(new Date().getTime()));
        }
        String sql = "UPDATE tag SET name = ?, uuid = ?, modified_on = ?, visible = ? WHERE id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, tag.getName());
            statement.setString(2, tag.getUuid());
            statement.setTimestamp(3, tag.getModifiedOn());
            statement.setBoolean(4, tag.isVisible());
            statement.setLong(5, tag.getId());
            statement.executeUpdate();
            if (syncService != null) {
                syncService.onTagChanged(tag);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return tag;
    }

    public void delete(Integer id, SyncService syncService) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // The row is loaded first so the sync service receives the tag's name and uuid before the
        // row disappears; an unknown id ends the call without any notification.
        Tag tag = findById(id);
        if (tag == null) {
            return;
        }
        if (syncService != null) {
            syncService.onTagDeleted(tag);
        }
        // Links are removed before the tag row, so no item_tag rows keep pointing at the deleted
        // id.
        unlinkTag(tag, syncService);
        String sql = "DELETE FROM tag WHERE id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
    }

    /**
     * Used by attachTag before linking; the tag must have both an id and a user, since both are
     * bound as parameters.
     */
    private boolean isLinkedToItem(Integer itemId, Tag tag) {
        boolean result = false;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql =
                "SELECT 1 FROM item_tag it LEFT JOIN tag t ON it.tag_id = t.id "
                        + "WHERE it.item_id = ? AND t.user_id = ? AND (t.id = ? OR t.name = ?)";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, itemId);
            statement.setLong(2, tag.getUser().getId());
            statement.setLong(3, tag.getId());
            statement.setString(4, tag.getName());
            resultSet = statement.executeQuery();
            result = resultSet.next();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    /**
     * Same match as isLinkedToItem but over all cards: true when any card links to this tag or to
     * another tag of the user with the same name.
     */
    public boolean isInUse(Tag tag) {
        boolean result = false;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql =
                "SELECT 1 FROM item_tag it LEFT JOIN tag t ON it.tag_id = t.id "
                        + "WHERE t.user_id = ? AND (t.id = ? OR t.name = ?)";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, tag.getUser().getId());
            statement.setLong(2, tag.getId());
            statement.setString(3, tag.getName());
            resultSet = statement.executeQuery();
            result = resultSet.next();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
        return result;
    }

    /**
     * Inserts one item_tag row without checking for an existing link; attachTag does that check
     * first. The sync notification follows only a successful insert.
     */
    private void linkTag(BaseCard card, Tag tag, SyncService syncService) {
        Connection connection = null;
        PreparedStatement statement = null;
        String sql = "INSERT INTO item_tag (item_id, tag_id) VALUES (?, ?)";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, card.getId());
            statement.setLong(2, tag.getId());
            statement.executeUpdate();
            if (syncService != null) {
                syncService.onCardTagLinked(card, tag);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement);
        }
    }

    /**
     * The sync service is told about the delete before the item_tag rows are removed, so it is
     * called even if the DELETE then fails.
     */
    private void unlinkTag(Tag tag, SyncService syncService) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        if (syncService != null) {
            syncService.applyTagDelete(tag);
        }
        String sql = "DELETE FROM item_tag WHERE tag_id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, tag.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
    }

    /**
     * The same FROM/WHERE fragment serves both the SELECT that collects the linked tags for sync
     * notifications and the DELETE that removes them, so the two statements always cover the same
     * rows.
     */
    public void removeCardTags(User user, BaseCard card, SyncService syncService) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql =
                "FROM item_tag WHERE tag_id IN (SELECT id FROM tag WHERE user_id = ?) "
                        + "AND item_id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement("SELECT tag_id " + sql);
            statement.setLong(1, user.getId());
            statement.setLong(2, card.getId());
            resultSet = statement.executeQuery();
            // Each linked tag is reloaded by id to hand a full tag to onCardTagUnlinked; these
            // lookups run on separate connections while this result set is still open.
            while (resultSet.next()) {
                Tag tag = findById(resultSet.getInt("tag_id"));
                if (syncService != null) {
                    syncService.onCardTagUnlinked(card, tag);
                }
            }
            // Closed before the statement variable is reused, since the finally block closes only
            // the last statement and result set.
            resultSet.close();
            statement.close();

            // The DELETE runs after all notifications; links are removed only for tags owned by
            // this user, so other users' tags on the same item are kept.
            statement = connection.prepareStatement("DELETE " + sql);
            statement.setLong(1, user.getId());
            statement.setLong(2, card.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement, resultSet);
        }
    }

    public void deleteHiddenByUser(Integer userId) {
        Connection connection = null;
        PreparedStatement statement = null;
        // item_tag links of the deleted tags are left in place
        String sql = "DELETE FROM tag WHERE visible = false AND user_id = ?";
        try {
            connection = getDataSource().getConnection();
            statement = connection.prepareStatement(sql);
            statement.setLong(1, userId);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            JdbcUtils.close(connection, statement);
        }
    }

}
