/**
 * Implemented by the tables whose rows can be sorted on up to three fields.
 */
public interface SortInterface
{
    /**
     * Each entry names one field and its direction.
     */
    void setSortDescriptors(SortDescriptor[] sortDescriptors);
}
