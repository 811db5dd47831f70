package de.obviza.v2.model.card;

/**
 * Marks cards that the card comparators can sort.
 */
public interface SortableCard {
}
