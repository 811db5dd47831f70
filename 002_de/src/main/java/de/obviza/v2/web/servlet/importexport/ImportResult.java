/*
 * Holds the figures of one card import: the target subject and three counts set by the importing
 * code. OtherUserImportServlet, for example, reads the imported and existing counts. subjectId
 * stays null until it is set.
 */
package de.obviza.v2.web.servlet.importexport;

/**
 * Outcome of an import: the target subject and the numbers of imported, already existing and moved cards.
 */
public class ImportResult {

    private Integer subjectId;
    private int importedCardNumber;
    /**
     * Cards that were already present, counted apart from the newly imported ones.
     */
    private int existingCardNumber;
    private int movedCardNumber;

    public Integer getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public int getImportedCardNumber() {
        return importedCardNumber;
    }

    public void setImportedCardNumber(int importedCardNumber) {
        this.importedCardNumber = importedCardNumber;
    }

    public int getExistingCardNumber() {
        return existingCardNumber;
    }

    public void setExistingCardNumber(int existingCardNumber) {
        this.existingCardNumber = existingCardNumber;
    }

    public int getMovedCardNumber() {
        return movedCardNumber;
    }

    public void setMovedCardNumber(int movedCardNumber) {
        this.movedCardNumber = movedCardNumber;
    }
}
