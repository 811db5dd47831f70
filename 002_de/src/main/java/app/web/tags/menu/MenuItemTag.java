/*
 * Renders an "extras" navigation menu as nested HTML lists. The output is a top anchor with a
 * localized label, then a list of entries for import, export, backup, restore, an optional migrate
 * section, freeze, additional info and settings. doTag writes the fixed markup itself and hands
 * each entry either to a localized MessageTag taken from a pool or to a new MenuGroupTag whose
 * body is a MenuItemFragment. The fragment's discriminator picks which message helper runs when
 * the group invokes its body, and optional entries sit inside pooled JSTL IfTag instances whose
 * tests are EL expressions. The pools are created at the start of doTag and released in its
 * finally block, so every render helper may only run inside that call.
 */
package app.web.tags.menu;

import app.ui.tags.register.MenuGroupTag;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspFragmentHelper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.fmt.MessageTag;
import org.glassfish.jsp.api.ResourceInjector;

/**
 * Implements JspSourceDependent so the container can ask which tag source this handler depends on.
 * The pool fields are replaced on every doTag call and released at its end, so one instance must
 * not render two calls at the same time.
 */
public final class MenuItemTag extends SimpleTagSupport implements JspSourceDependent {
    private static final JspFactory jspFactory = JspFactory.getDefaultFactory();
    /**
     * Static and shared by every instance; getDependants hands out this same Vector, not a copy.
     */
    private static Vector dependants = new Vector(1);
    /**
     * Holds the JspContextWrapper built in setJspContext, not the raw caller context. doTag and
     * the EL evaluations treat it as a PageContext.
     */
    private JspContext jspContext;
    private Writer writer;
    /**
     * Null until initTagPools runs inside doTag. Every message helper reads from it, so none of
     * them can be called outside doTag.
     */
    private TagHandlerPool messageTagPool;
    /**
     * Supplies the IfTag instances for the conditional entries. Like messageTagPool, it is created
     * per doTag call and released in doTag's finally block.
     */
    private TagHandlerPool ifTagPool;
    /**
     * Checked before every MenuGroupTag is used. When it is null, the group tags are configured
     * and run without injection.
     */
    private ResourceInjector resourceInjector;

    static {
        // The single dependency entry, added once when the class loads.
        dependants.add("/WEB-INF/tags/component/menu-item.tagx");
    }

    public MenuItemTag() {
    }

    /**
     * The superclass keeps the raw context, while this class keeps a wrapper around it. Because
     * getJspContext is overridden, all later rendering and EL lookups go through the wrapper
     * rather than the page's own context.
     */
    @Override
    public void setJspContext(JspContext pc) {
        super.setJspContext(pc);
        // The four nulls pass no variable lists to the wrapper.
        jspContext = new JspContextWrapper(pc, null, null, null, null);
    }

    /**
     * Returns the wrapper, so the EL tests in the IfTag helpers are resolved against it.
     */
    public JspContext getJspContext() {
        return jspContext;
    }

    /**
     * Returns the static list shared by every instance.
     */
    public Object getDependants() {
        return dependants;
    }

    /**
     * Both pools come from the same ServletConfig. This must run before any helper, since every
     * MessageTag and IfTag is taken from these fields.
     */
    private void initTagPools(ServletConfig config) {
        messageTagPool = TagHandlerPool.getTagHandlerPool(config);
        ifTagPool = TagHandlerPool.getTagHandlerPool(config);
    }

    /**
     * Dereferences both pools, so it assumes initTagPools already ran in this doTag call.
     */
    public void releaseTagPools() {
        messageTagPool.release();
        ifTagPool.release();
    }

    /**
     * Writes the menu markup in document order, calling the helpers one at a time. A helper
     * returning true ends rendering at once, while a skipped page is signalled by
     * SkipPageException. Checked exceptions leave through sneakyThrow because this override
     * declares no throws clause.
     */
    public void doTag() {
        try {
            // Works only because setJspContext stored a PageContext-compatible wrapper. A plain
            // JspContext here would fail this cast.
            PageContext pageContext = (PageContext)jspContext;
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
            pageContext.getSession();
            pageContext.getServletContext();
            ServletConfig config = pageContext.getServletConfig();
            JspWriter out = jspContext.getOut();
            // Pools are created before the inner try, so if this call throws, the finally block
            // that releases them does not run.
            this.initTagPools(config);

            try {
                // The anchor is opened before the label is rendered, so the localized text lands
                // inside the link.
                out.write("<a id=\"extras-menu-item\" href=\"#\">");
                // Every helper follows the same protocol: false means carry on, true means return
                // from doTag with the remaining markup left unwritten.
                if (this.renderExtrasMessage(pageContext)) {
                    return;
                }

                out.write("</a>");
                out.write("<ul>");
                // The else-if order is the output order. Each group runs only when the one before
                // it returned false, so reordering these branches reorders the menu.
                if (this.renderImportGroup(pageContext)) {
                    return;
                } else if (this.renderExportGroup(pageContext)) {
                    return;
                } else {
                    // Opens the backup entry, whose own nested list holds the backup-me and
                    // optional backup-all groups.
                    out.write("<li class=\"top-navigation-level-1\">");
                    out.write("<a href=\"#\" id=\"extras-backup\">");
                    if (this.renderBackupMessage(pageContext)) {
                        return;
                    }

                    out.write("</a>");
                    out.write("<ul>");
                    if (this.renderBackupMeGroup(pageContext)) {
                        return;
                    } else if (this.renderBackupAllGroup(pageContext)) {
                        return;
                    } else {
                        // Closes the backup sub-list and its list item before the restore entry
                        // begins, keeping the nested lists balanced.
                        out.write("</ul>");
                        out.write("</li>");
                        // Opens the restore entry, which mirrors the backup structure with its own
                        // nested list.
                        out.write("<li class=\"top-navigation-level-1\">");
                        out.write("<a href=\"#\" id=\"extras-restore\">");
                        if (this.renderRestoreMessage(pageContext)) {
                            return;
                        }

                        out.write("</a>");
                        out.write("<ul>");
                        if (this.renderRestoreMeGroup(pageContext)) {
                            return;
                        } else if (this.renderRestoreAllGroup(pageContext)) {
                            return;
                        } else {
                            // Closes the restore sub-list and list item. The remaining groups are
                            // direct children of the outer list.
                            out.write("</ul>");
                            out.write("</li>");
                            // The migrate section may write nothing at all, depending on its EL
                            // test, and the chain still moves on to freeze.
                            if (this.renderMigrateGroup(pageContext)) {
                                return;
                            } else if (this.renderFreezeGroup(pageContext)) {
                                return;
                            } else if (this.renderAdditionalInfoGroup(pageContext)) {
                                return;
                            } else if (this.renderSettingGroup(pageContext)) {
                                return;
                            } else {
                                // Closes the outer list opened after the top anchor. This is
                                // reached only when every helper returned false.
                                out.write("</ul>");
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // SkipPageException, IOException, IllegalStateException and JspException pass
                // through unchanged, so callers can still tell a skipped page or an I/O failure
                // apart.
                if (e instanceof SkipPageException) {
                    throw (SkipPageException)e;
                } else if (e instanceof IOException) {
                    throw (IOException)e;
                } else if (e instanceof IllegalStateException) {
                    throw (IllegalStateException)e;
                } else if (e instanceof JspException) {
                    throw (JspException)e;
                } else {
                    // Any other throwable, such as a runtime error from a nested tag, is wrapped
                    // so that it leaves as a JspException.
                    throw new JspException(e);
                }
            } finally {
                ((JspContextWrapper)this.jspContext).syncEndTagFile();
                // Runs after early returns and after exceptions alike. The wrapper finishes its
                // end-of-tag work first, and then both pools are released for this call.
                this.releaseTagPools();
            }
        } catch (Throwable undeclared) {
            // sneakyThrow throws the same object it is given, so the exception chosen in the inner
            // catch reaches the caller unchanged despite the empty throws clause.
            throw sneakyThrow(undeclared);
        }

    }

    /**
     * Renders the top menu label. It takes a MessageTag from the pool, gives it the page context,
     * no parent and the key, then runs its start and end phases so the text goes to the page
     * context's current writer.
     */
    private boolean renderExtrasMessage(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        // The parent is null because this label sits directly in the tag body, not inside any
        // other tag.
        messageTag.setParent((Tag) null);
        messageTag.setKey("menu.command.extras");
        messageTag.doStartTag();
        // 5 is Tag.SKIP_PAGE. If the message tag asks to skip the rest of the page, that is turned
        // into SkipPageException instead of a return value.
        if (messageTag.doEndTag() == 5) {
            // The instance goes back to the pool before the throw, so it is returned on both
            // paths.
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Builds a fresh MenuGroupTag on each call rather than taking one from a pool. Its body is
     * fragment 0, which renders the import label when the group invokes it. What the group writes
     * around that body is up to MenuGroupTag.
     */
    private boolean renderImportGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setId("extras-import");
        // Discriminator 0 makes MenuItemFragment.invoke call renderImportFragment. The fragment
        // keeps groupTag as its tag, so the label's parent becomes this group.
        groupTag.setJspBody(new MenuItemFragment(0, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Called only through fragment 0, with the MenuGroupTag as parentTag. It renders the import
     * label inside that group's body.
     */
    private boolean renderImportMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        // MessageTag is a classic Tag, and setParent needs a Tag. The TagAdapter wraps the
        // SimpleTag group, so the message can still find it as its parent.
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.import");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Same steps as the import group, with id extras-export and fragment 1, which renders the
     * export label.
     */
    private boolean renderExportGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setId("extras-export");
        groupTag.setJspBody(new MenuItemFragment(1, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 1. It renders the export label with the enclosing export group as
     * its adapted parent.
     */
    private boolean renderExportMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.export");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Label of the backup list entry. Like the top label, it is written straight into the anchor
     * opened in doTag, so its parent is null.
     */
    private boolean renderBackupMessage(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent((Tag) null);
        messageTag.setKey("menu.command.backup");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Always-present backup group, id extras-backup-me, with no style or type set. Fragment 2
     * supplies its label.
     */
    private boolean renderBackupMeGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setId("extras-backup-me");
        groupTag.setJspBody(new MenuItemFragment(2, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 2. It renders the backup-me label under the group that invoked the
     * fragment.
     */
    private boolean renderBackupMeMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.backup.me");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Wraps the backup-all group in a pooled IfTag, so that group is rendered only when the EL
     * test is true. The IfTag has no parent because it sits directly in the sub-list written by
     * doTag.
     */
    private boolean renderBackupAllGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag ifTag = (IfTag)this.ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent((Tag) null);
        // Evaluated against this tag's wrapped context. Under EL coercion a missing attribute
        // becomes false, so with no backupRestoreAllEnabled set the group is skipped and only the
        // IfTag's end phase runs.
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${backupRestoreAllEnabled}", (Class<?>) Boolean.class, (PageContext) this.getJspContext(), null));
        int startResult = ifTag.doStartTag();
        // 0 is Tag.SKIP_BODY. Any other start result renders the body, and the loop repeats it
        // while doAfterBody returns 2, which is IterationTag.EVAL_BODY_AGAIN.
        if (startResult != 0) {
            do {
                if (this.renderBackupAllItem(ifTag, pageContext)) {
                    return true;
                }
            } while (ifTag.doAfterBody() == 2);
        }

        // As with the message tags, 5 means skip the page. The IfTag is returned to its pool
        // before the exception or the normal return.
        if (ifTag.doEndTag() == 5) {
            this.ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        } else {
            this.ifTagPool.reuse(ifTag);
            return false;
        }
    }

    /**
     * Body of the backup-all IfTag. The group gets the IfTag as its parent and inline style
     * display: none, so it is written but starts hidden. Fragment 3 renders its label.
     */
    private boolean renderBackupAllItem(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setParent(parentTag);
        groupTag.setStyle("display: none;");
        groupTag.setId("extras-backup-all");
        groupTag.setJspBody(new MenuItemFragment(3, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 3. The label's parent is the backup-all MenuGroupTag, wrapped in a
     * TagAdapter.
     */
    private boolean renderBackupAllMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.backup.all");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Label of the restore list entry, written into the anchor opened in doTag with no parent.
     */
    private boolean renderRestoreMessage(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent((Tag) null);
        messageTag.setKey("menu.command.restore");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Like the backup-me group, but with type "file", which is passed to MenuGroupTag as is.
     * Fragment 4 renders the label.
     */
    private boolean renderRestoreMeGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setType("file");
        groupTag.setId("extras-restore-me");
        groupTag.setJspBody(new MenuItemFragment(4, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 4. It renders the restore-me label under its group.
     */
    private boolean renderRestoreMeMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.restore.me");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Uses the same test as the backup-all group, so both "all" entries appear or disappear
     * together for a given value of backupRestoreAllEnabled.
     */
    private boolean renderRestoreAllGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag ifTag = (IfTag)this.ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent((Tag) null);
        // With backupRestoreAllEnabled true the body runs once per requested iteration. With false
        // or missing, the restore-all group is left out of the sub-list entirely.
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${backupRestoreAllEnabled}", (Class<?>) Boolean.class, (PageContext) this.getJspContext(), null));
        int startResult = ifTag.doStartTag();
        if (startResult != 0) {
            do {
                if (this.renderRestoreAllItem(ifTag, pageContext)) {
                    return true;
                }
            } while (ifTag.doAfterBody() == 2);
        }

        if (ifTag.doEndTag() == 5) {
            this.ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        } else {
            this.ifTagPool.reuse(ifTag);
            return false;
        }
    }

    /**
     * Combines the hidden style of backup-all with the file type of restore-me. It has the IfTag
     * as parent and fragment 5 for its label.
     */
    private boolean renderRestoreAllItem(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setParent(parentTag);
        groupTag.setStyle("display: none;");
        groupTag.setType("file");
        groupTag.setId("extras-restore-all");
        groupTag.setJspBody(new MenuItemFragment(5, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 5. It renders the restore-all label under its group.
     */
    private boolean renderRestoreAllMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.restore.all");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Unlike the other conditional helpers, the IfTag body here writes raw markup itself: a whole
     * list item holding an anchor and a nested list. All of it is left out when the test is false.
     */
    private boolean renderMigrateGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        IfTag ifTag = (IfTag)this.ifTagPool.get(IfTag.class);
        ifTag.setPageContext(pageContext);
        ifTag.setParent((Tag) null);
        // The negation means a missing isCompendio attribute, which EL coerces to false, still
        // renders the migrate section. Only a true value hides it.
        ifTag.setTest((Boolean) PageContextImpl.evaluateExpression("${!isCompendio}", (Class<?>) Boolean.class, (PageContext) this.getJspContext(), null));
        int startResult = ifTag.doStartTag();
        if (startResult != 0) {
            do {
                // This list item and its nested list are opened and closed within one body pass,
                // so each repeat of the loop writes one balanced entry.
                out.write("<li class=\"top-navigation-level-1\">");
                out.write("<a href=\"#\" id=\"extras-migrate\">");
                if (this.renderMigrateMessage(ifTag, pageContext)) {
                    return true;
                }

                out.write("</a>");
                out.write("<ul>");
                // Both migrate groups receive the IfTag as their parent and render in this order,
                // V1 first.
                if (this.renderMigrateV1Item(ifTag, pageContext)) {
                    return true;
                }

                if (this.renderMigratePxpItem(ifTag, pageContext)) {
                    return true;
                }

                out.write("</ul>");
                out.write("</li>");
            } while (ifTag.doAfterBody() == 2);
        }

        if (ifTag.doEndTag() == 5) {
            this.ifTagPool.reuse(ifTag);
            throw new SkipPageException();
        } else {
            this.ifTagPool.reuse(ifTag);
            return false;
        }
    }

    /**
     * Renders the migrate label directly inside the IfTag body, not inside a fragment. That is why
     * its parent arrives as an IfTag.
     */
    private boolean renderMigrateMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        // A plain cast is enough here because the only caller passes the IfTag, which is already a
        // classic Tag. Passing a SimpleTag would fail this cast.
        messageTag.setParent((Tag)parentTag);
        messageTag.setKey("menu.command.migrate");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * The V1 migrate group starts hidden through display: none. Fragment 6 renders its label.
     */
    private boolean renderMigrateV1Item(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setParent(parentTag);
        groupTag.setStyle("display: none;");
        groupTag.setId("extras-migrate-v1");
        groupTag.setJspBody(new MenuItemFragment(6, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 6. It renders the V1 migrate label under its group.
     */
    private boolean renderMigrateV1Message(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.migrateV1");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Unlike the V1 group, no style is set, so this group's visibility is left to MenuGroupTag.
     * Fragment 7 renders its label.
     */
    private boolean renderMigratePxpItem(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setParent(parentTag);
        groupTag.setId("extras-migrate-pxp");
        groupTag.setJspBody(new MenuItemFragment(7, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 7. It renders the label keyed menu.command.migratePxp.
     */
    private boolean renderMigratePxpMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.migratePxp");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Unconditional group with id extras-freeze. Fragment 8 renders its label.
     */
    private boolean renderFreezeGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setId("extras-freeze");
        groupTag.setJspBody(new MenuItemFragment(8, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 8. It renders the freeze label under its group.
     */
    private boolean renderFreezeMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.freeze");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * Unconditional group with id extras-additional-info. Fragment 9 renders its label.
     */
    private boolean renderAdditionalInfoGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setId("extras-additional-info");
        groupTag.setJspBody(new MenuItemFragment(9, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached through fragment 9. Its key is menu.command.manageAdditionalInfo, which does not
     * match the group id.
     */
    private boolean renderAdditionalInfoMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.manageAdditionalInfo");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    /**
     * The settings group's body is fragment 10, which renders the preferences label, so the id and
     * the label key differ.
     */
    private boolean renderSettingGroup(PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MenuGroupTag groupTag = new MenuGroupTag();
        if (this.resourceInjector != null) {
            this.resourceInjector.inject(groupTag);
        }

        groupTag.setJspContext(pageContext);
        groupTag.setId("extras-setting");
        groupTag.setJspBody(new MenuItemFragment(10, pageContext, groupTag, null));
        groupTag.doTag();
        return false;
    }

    /**
     * Reached only through fragment 10, which belongs to the extras-setting group.
     */
    private boolean renderPreferencesMessage(JspTag parentTag, PageContext pageContext) throws Throwable {
        JspWriter out = pageContext.getOut();
        MessageTag messageTag = (MessageTag)this.messageTagPool.get(MessageTag.class);
        messageTag.setPageContext(pageContext);
        messageTag.setParent(new TagAdapter((SimpleTag)parentTag));
        messageTag.setKey("menu.command.preferences");
        messageTag.doStartTag();
        if (messageTag.doEndTag() == 5) {
            this.messageTagPool.reuse(messageTag);
            throw new SkipPageException();
        } else {
            this.messageTagPool.reuse(messageTag);
            return false;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * A JspFragment used as the body of each MenuGroupTag. One class serves all eleven bodies, and
     * the discriminator passed to the constructor decides at invoke time which label is rendered.
     */
    private class MenuItemFragment extends JspFragmentHelper {
        private JspTag tag;
        /**
         * Stored from the constructor; no method of this fragment reads it.
         */
        private int[] parameters;

        /**
         * The discriminator must be one of the values from 0 to 10 handled in invoke. tag is the
         * MenuGroupTag that owns this body and becomes the parent of the label rendered inside it.
         */
        public MenuItemFragment(int discriminator, JspContext jspContext, JspTag tag, int[] aParameters) {
            super(discriminator, jspContext, tag);
            this.tag = tag;
            this.parameters = aParameters;
        }

        /**
         * Passes the fragment's page context rather than the out argument. The message tag writes
         * to that context's current writer, which invoke may have redirected.
         */
        public boolean renderImportFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderImportMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderExportFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderExportMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderBackupMeFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderBackupMeMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderBackupAllFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderBackupAllMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderRestoreMeFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderRestoreMeMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderRestoreAllFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderRestoreAllMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderMigrateV1Fragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderMigrateV1Message(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderMigratePxpFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderMigratePxpMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderFreezeFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderFreezeMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        public boolean renderAdditionalInfoFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderAdditionalInfoMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        /**
         * The settings body; it renders the preferences label under the extras-setting group.
         */
        public boolean renderPreferencesFragment(JspWriter out) throws Throwable {
            if (MenuItemTag.this.renderPreferencesMessage(this.tag, this._jspx_page_context)) {
                return true;
            }

            return false;
        }

        /**
         * Runs when the owning group invokes its body. A null writer means the output goes to the
         * context's current writer; otherwise output is captured into the given writer until the
         * finally block.
         */
        @Override
        public void invoke(Writer writer) throws JspException {
            JspWriter out = null;
            if (writer != null) {
                // pushBody makes the context's getOut return a writer onto the given writer. The
                // label helpers write through that context, so this is what sends their text to
                // the caller's writer.
                out = this.jspContext.pushBody(writer);
            } else {
                out = this.jspContext.getOut();
            }

            try {
                // Mapping: 0 import, 1 export, 2 backup-me, 3 backup-all, 4 restore-me, 5
                // restore-all, 6 migrate V1, 7 migrate Pxp, 8 freeze, 9 additional info, 10
                // preferences. Each value matches the number passed in the corresponding group
                // helper.
                switch (this.discriminator) {
                    case 0:
                        this.renderImportFragment((JspWriter)out);
                        return;
                    case 1:
                        this.renderExportFragment((JspWriter)out);
                        return;
                    case 2:
                        this.renderBackupMeFragment((JspWriter)out);
                        return;
                    case 3:
                        this.renderBackupAllFragment((JspWriter)out);
                        return;
                    case 4:
                        this.renderRestoreMeFragment((JspWriter)out);
                        return;
                    case 5:
                        this.renderRestoreAllFragment((JspWriter)out);
                        return;
                    case 6:
                        this.renderMigrateV1Fragment((JspWriter)out);
                        return;
                    case 7:
                        this.renderMigratePxpFragment((JspWriter)out);
                        return;
                    case 8:
                        this.renderFreezeFragment((JspWriter)out);
                        return;
                    case 9:
                        this.renderAdditionalInfoFragment((JspWriter)out);
                        return;
                    case 10:
                        this.renderPreferencesFragment((JspWriter)out);
                        return;
                    // Any other discriminator renders nothing and returns normally.
                    default:
                        break;
                }
            } catch (Throwable e) {
                // A skipped page passes through unchanged, so the page can still stop.
                if (e instanceof SkipPageException) {
                    throw (SkipPageException)e;
                }

                // Everything else, including IOException, is wrapped, because invoke may only
                // throw JspException.
                throw new JspException(e);
            } finally {
                // Pops only when a body was pushed, restoring the writer that was current before
                // the invoke. The pop runs after returns and exceptions alike, keeping the push
                // and pop balanced.
                if (writer != null) {
                    this.jspContext.popBody();
                }

            }

        }
    }
}
