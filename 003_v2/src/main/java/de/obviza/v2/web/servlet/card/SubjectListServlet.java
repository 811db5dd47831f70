/*
 * Builds a tab-separated text listing of one user's subjects, with card counts for each subject,
 * and writes it back in one response. The user is the authenticated one unless a userId parameter
 * names someone else. In that case that user is loaded, and every count comes from a CardDaoImpl
 * bound to them. Subjects appear in the order getSortedSubjects returns them, one line each, and
 * each line ends with a newline.
 */
package de.obviza.v2.web.servlet.card;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet returns the subjects of a user as plain text, one line per subject.
 * 
 * <pre>
 * Fields of a line are separated by TAB:
 * subject id, subject name, card counts, virtual keyboard language code
 * and "active" for the last used subject.
 * </pre>
 */
public class SubjectListServlet extends Phase6Servlet {

    private static final long serialVersionUID = 373118544459752903L;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        User authUser = getUser();

        // fetching values from request
        String userId = request.getParameter("userId");
        if (userId != null) {
            // Integer.valueOf throws NumberFormatException for a non-numeric userId. Comparing
            // with equals avoids reloading the user when the id is the caller's own.
            Integer requestedId = Integer.valueOf(userId);
            if (!authUser.getId().equals(requestedId)) {
                authUser = loadUser(requestedId);
            }
        }

        CardDaoImpl cardDaoImpl = CardDaoImpl.forUser(authUser);
        Integer lastUsedSubjectId = authUser.getSetting().getLastUsedSubjectId();

        StringBuilder sb = new StringBuilder();
        List<Subject> subjects = cardDaoImpl.getSortedSubjects();
        // One past the number of the user's phases is passed as the phase argument to
        // countCardsInSubjects. For example, a user with five phases gives 6.
        int masteredPhase = authUser.getPhases().size() + 1;

        try {
            for (Subject subject : subjects) {
                Integer subjectId = subject.getId();

                sb.append(subjectId)
                        .append('\t')
                        .append(subject.getName())
                        .append('\t');
                // The six count columns are all card ids of the subject, new cards, then
                // countCardsInSubjects for phase 1, for masteredPhase and for -10, each called
                // with false.
                sb.append(cardDaoImpl.getCardIdsBySubject(subjectId).size())
                        .append('\t');
                sb.append(cardDaoImpl.countNewCards(subjectId))
                        .append('\t');
                sb.append(cardDaoImpl.countCardsInSubjects(subjectId.toString(), 1, false))
                        .append('\t');
                sb.append(cardDaoImpl.countCardsInSubjects(subjectId.toString(), masteredPhase, false))
                        .append('\t');
                sb.append(cardDaoImpl.countCardsInSubjects(subjectId.toString(), -10, false))
                        .append('\t');
                sb.append(subject.getVirtualKeyboardLanguageCode());
                // Only the subject whose id equals the last used one gets the extra tab and
                // "active", so that line has one more field than the others.
                if (lastUsedSubjectId.equals(subject.getId())) {
                    sb.append('\t');
                    sb.append("active");
                }
                sb.append('\n');
            }
        } catch (ApplicationException e) {
            writeError("ERROR");
        }

        // write data back to application (java-script)
        writeResponse(response, sb);
    }

}
