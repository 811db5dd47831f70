package de.obviza.v2.web.servlet.card;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.Phase;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhaseListServlet extends Phase6Servlet {

    private static final long serialVersionUID = -3944406468790978327L;

    private final static Logger logger = LoggerFactory.getLogger(PhaseListServlet.class);
    
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
	prepareResponse(resp);
	Map<Integer, Phase> phasesMap = getUser().getPhases();
	int maxPhaseCount = phasesMap.size();
	StringBuilder contentBuilder = new StringBuilder();
	for (int i = 1; i < (maxPhaseCount + 1); i++) {
	    contentBuilder.append(phasesMap.get(i).getDuration()).append('\n');
	}
	writeContent(resp, contentBuilder);
    }
    
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
	prepareResponse(resp);
	String phasesString = req.getParameter("phases");
	String[] phases = null;
	if (phasesString != null) {
	    phases = phasesString.split(",");
	}
	if (phases == null) {
	    writeError("error");
	    return;
	}
	CardDaoImpl cardDao = getCardDao();
	Map<Integer, Phase> phasesMap = getUser().getPhases();
	applyDurations(phasesMap, phases);
	
	// first add new phases, 
	addNewPhases(phasesMap, phases);
	// then remove the extra ones
	removeExtraPhases(phasesMap, phases, cardDao);

	String result = null;
	try {
		cardDao.setUserPhases(phasesMap, true, true);
		result = "ok"; //$NON-NLS-1$
	} catch (ApplicationException e) {
	    logger.error("Couldn't save changes to the store.", e);
	    writeError("error");
	    return;
	}
	writeText(resp, result);
    }

    // the length of phases could be both smaller or bigger then the
    // phasesMap one. So get the minimum of both lengths
    private Map<Integer, Phase> applyDurations(Map<Integer, Phase> phasesMap,
	    String[] phases) {
	int phasesLength = phases.length;
	int length = Math.min(phasesMap.size(), phasesLength);
	for (int i = 0; i < length; i++) {
	    applyDuration(phasesMap.get(i + 1), phases[i]);
	}
	return phasesMap;
    }

    private Phase applyDuration(Phase p, String newDuration) {
	Integer newDurationInt = p.getDuration();
	try {
	    newDurationInt = Integer.valueOf(newDuration);
	} catch (NumberFormatException e) {
	    logger.warn("Bad phase new value", e); //$NON-NLS-1$
	}
	if (!p.getDuration().equals(newDurationInt)) {
	    p.setDuration(newDurationInt);
	}
	return p;
    }
    
    /**
     * Adds the new phases to the map
     * @param phasesMap existing phases, but might need to add new
     * @param phases the local counterpart, which is the ultimate truth of phases
     */
    private Map<Integer, Phase> addNewPhases(Map<Integer, Phase> phasesMap,
	    String[] phases) {
	int phasesCountStored = phasesMap.size();
	int phasesCountTruth = phases.length;
	for (int i = phasesCountStored; i < phasesCountTruth; i++) {
	    try {
		phasesMap.put(i + 1, new Phase(Integer.valueOf(phases[i])));
	    } catch (NumberFormatException e) {
		logger.warn("Bad phase new value", e); //$NON-NLS-1$
		break;
	    }
	}
	return phasesMap;
    }
    
    /**
     * Removes the phases from the map
     * @param phasesMap existing phases, but might need to remove extra ones
     * @param phases the local counterpart, which is the ultimate truth of phases
     * @param cardDao provides the sync service for the phases
     */
    private Map<Integer, Phase> removeExtraPhases(Map<Integer, Phase> phasesMap,
	    String[] phases, CardDaoImpl cardDao) {
	int phasesCountStored = phasesMap.size();
	int phasesCountTruth = phases.length;
	
	Map<Integer, Phase> removed = new HashMap<Integer, Phase>();
	for (int i = phasesCountTruth; i < phasesCountStored; i++) {
	    removed.put(i + 1, phasesMap.remove(i + 1));
	}
	cardDao.getSyncService().onPhasesDeleted(removed);
	return phasesMap;
    }
}
