package unnamed;

/**
 * Holds only constants; implementing it adds no methods. None of them is used.
 */
public interface Scheduler
{
}
