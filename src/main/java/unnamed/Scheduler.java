package unnamed;

// PLACEHOLDER: to be written
interface Scheduler {
}
