package de.obviza.v2.web.bean;

import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.util.LocaleProvider;
import de.obviza.v2.web.servlet.importexport.ExportBean;
import de.obviza.v2.web.servlet.importexport.ImportBean;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User data layer bean.
 */
public class SessionBean implements LocaleProvider {

    /**
     * Bean key in session.
     */
    public static final String SESSION_BEAN_KEY = "sessionBean";
    /**
     * Session ID key.
     */
    public static final String SESSION_ID_KEY = "sessionId";

    /**
     * Log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SessionBean.class);
    /**
     * User input data.
     */
    private InputBean inputBean;
    /**
     * User practice data
     */
    private PracticeBean practiceBean;
    /**
     * User import data.
     */
    private ImportBean importBean;
    /**
     * User export data.
     */
    private ExportBean exportBean;

    /**
     * Auth user.
     */
    private User authUser;
    /**
     * User selected locale.
     */
    private Locale locale;

    /**
     * Default constructor.
     */
    public SessionBean() {
        LOG.debug("Created session " + this);
        initBeans();
    }

    protected void initBeans() {
        inputBean = new InputBean(this);
        practiceBean = new PracticeBean(this);
        importBean = new ImportBean(this);
        exportBean = new ExportBean(this);
    }

    /**
     * Set the authenticated user.
     *
     * @param user user to set
     */
    public void setAuthUser(User user) {
        authUser = user;
    }

    /**
     * Return TRUE if an user is currently authenticated.
     *
     * @return TRUE if user is currently authenticated, otherwise FALSE
     */
    public boolean isAuthenticated() {
        return authUser != null;
    }

    /**
     * Logout the user.
     */
    public void logout() {
        importBean.reset();

        if (authUser != null) {
            CardDaoImpl.forUser(authUser).shutdown();
        }
        authUser = null;
    }

    /**
     * Return user practice data.
     *
     * @return practice data object
     */
    public PracticeBean getPracticeBean() {
        return practiceBean;
    }

    /**
     * Return current authenticated user.
     *
     * @return logged in user
     */
    public User getAuthUser() {
        return authUser;
    }

    /**
     * Return import bean.
     *
     * @return ImportBean
     */
    public ImportBean getImportBean() {
        return importBean;
    }

    /**
     * Return export bean.
     *
     * @return ExportBean
     */
    public ExportBean getExportBean() {
        return exportBean;
    }

    /**
     * Mimics a typical bean setter by taking a list of item IDs to be exported and populating a bean with them.
     * 
     * @param itemIds IDs of the items to export
     * @return the populated export bean
     */
    public ExportBean prepareExport(List<Integer> itemIds) {
        ExportBean result = exportBean;
        result.setItemIds(itemIds);
        return result;
    }

    /**
     * Return the InputBean.
     *
     * @return - see above
     */
    public InputBean getInputBean() {
        return inputBean;
    }
    /* (non-Javadoc)
     * @see de.obviza.v2.util.LocaleProvider#getLocale()
     */
    @Override
    public Locale getLocale() {
        return locale;
    }
    /**
     * @param locale The locale to set.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
