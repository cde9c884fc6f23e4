/*
 * Simulates a household's daily routine. The constructor reads the static tables for skills, jobs,
 * activities, events, meters, effects, traits, states, characters, dispositions and options from
 * archive entry 28 into the parallel arrays below, and init then sets the changing state to its
 * starting values. tick is the per-frame driver: it advances the minute clock, drifts the meters,
 * starts and expires effects, moves character states, decays dispositions, and offers and times
 * out events. Much of the game logic reports progress by calling triggerEvent, while
 * collectActions, findVariant and resolveReaction turn the option tables into menus and their
 * results. Many quantities are scaled by 65536, so 6553600 means 100 and 1310720 means 20.
 * readState must read the fields in exactly the order writeState writes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Character slot 0 stands for the household itself. Per-character loops start at 1, while
 * currentIds[0], currentIndices[0], queues[0] and counters[0] belong to the household, and
 * writeState saves only those entries of these arrays.
 */
public final class Npc implements Paintable, Scheduler, Persistent {
    private GameCanvas game;
    /**
     * Skill table, indexed by skill: a text id, five gains that raiseLevel adds at tiers 0 to 4,
     * and six targets that getStepTarget picks by the current tier, 0 to 5.
     */
    private short[] skillNames;
    private int[][] levelGains;
    private short[][] stepTargets;
    /**
     * Job table, indexed by job id. The step arrays further down are indexed first by job and then
     * by the step within that job, which is what currentIndices and jobSteps hold.
     */
    private short[] jobNames;
    /**
     * The character slot tied to each job. canPerform refuses the job while that character's state
     * carries type flag 2, and options with mask bit 0x4000 compare the chosen character against
     * it.
     */
    private byte[] jobCharacters;
    private short[] iconIds;
    private short[][] stepTitles;
    private short[][] stepSalaries;
    /**
     * Weekday bits per step, tested against dayFlags. stepStarts and stepEnds hold minutes of the
     * day, converted from the stored hhmm form while loading.
     */
    private short[][] stepMasks;
    private short[][] stepStarts;
    private short[][] stepEnds;
    /**
     * Four bytes per step: first metric id, its minimum, second metric id, its minimum. A metric
     * id of -1 means canPerform skips that requirement.
     */
    private byte[][][] stepParams;
    /**
     * Activity table. phaseLevels maps the phase index to a bit mask, and that mask selects
     * through eventLevels which events belong to the current phase.
     */
    private short[] activityIds;
    private short[] activityDurations;
    private short[] phaseLevels;
    /**
     * Event table. An event belongs to the current phase when its level shares a bit with
     * currentLevel(). Level bit 8 keeps the event out of the random offers in tick.
     */
    private short[] eventNames;
    private short[] eventLevels;
    private int meterCount;
    private short[] meterLabels;
    /**
     * Meter table. meters and targetMeters are copied from initialMeters and initialTargets by
     * init, so these arrays stay unchanged during play.
     */
    private int[] initialMeters;
    private int[] initialTargets;
    private short[] meterFlags;
    /**
     * A meter whose value is below its threshold adds its meterFlags bits to the result of
     * computeFlags.
     */
    private int[] meterThresholds;
    private short[] meterMinValues;
    private short[] meterMaxValues;
    /**
     * Event ids that repeat on a timer. trackedTimes holds one clock stamp per entry, in the same
     * order.
     */
    private byte[] trackedEvents;
    private int effectCount;
    /**
     * Effect table. Duration is in seconds, and tick multiplies it by 1000. The follow-up effect
     * replaces this one on expiry and also vetoes it in conditionsHold. The tracker indexes
     * trackedTimes, or is -1 for none.
     */
    private short[] effectPriorities;
    private int[] effectDurations;
    private byte[] effectFollowUps;
    private byte[] effectTrackers;
    /**
     * Effect type bits: bit 2 keeps an active effect in place even after its conditions fail, and
     * bit 8 stops tick from starting the effect by itself.
     */
    private byte[] effectTypes;
    /**
     * Meter ids paired with signed limits. conditionsHold reads them: a positive limit must be
     * exceeded, and a negative limit's magnitude must be undercut.
     */
    private byte[][] effectMeters;
    private int[][] effectLimits;
    /**
     * Trait indexes and whole-unit amounts. recomputeDominant sums these, for each effect in a
     * slot, into the four traitTotals.
     */
    private byte[][] effectTraits;
    private byte[][] effectTraitAmounts;
    /**
     * Meter ids and amounts that are subtracted from meterRates while the effect sits in a slot,
     * and added back when it leaves.
     */
    private byte[][] effectTargetMeters;
    private int[][] effectTargetAmounts;
    private short[] traitNames;
    /**
     * For each trait, a trait that enqueue removes from the household queue before adding this
     * one, or -1 for none.
     */
    private short[] traitReplacements;
    /**
     * Number of rating values each character keeps. The table stores only this count, which sizes
     * the ratings rows in init.
     */
    private int ratingCount;
    private short[] stateMessages;
    /**
     * A bit set per state. The code tests bits 1, 2, 4, 8, 0x10 and 0x20, mostly to fire events
     * when a character first enters a state that carries a bit.
     */
    private byte[] typeFlags;
    /**
     * Per state, the value resolveReaction returns in result[2] after a reaction changes the
     * character's state.
     */
    private short[] stateRecoveries;
    private short[] stateTitles;
    /**
     * Per state, parallel lists of target state, rating index and signed requirement in whole
     * units. tryTransition takes the first entry that passes, and collectOptions reports progress
     * toward each.
     */
    private byte[][] transitionTargets;
    private byte[][] transitionRatings;
    private short[][] transitionRequirements;
    private int characterCount;
    private short[] characterNames;
    private byte[] characterTypes;
    /**
     * Ten bytes per character. Only slot 0's row is changed by setCounterAt and saved, and
     * getActivityId reads its entry 0.
     */
    private byte[][] counters;
    /**
     * Group per character. getCharacterGroup reports 0 instead of this value while the character
     * has flag bit 2.
     */
    private short[] characterGroups;
    private byte[] characterFlags;
    private byte[] characterInfo;
    /**
     * Current job id (-1 for none) and step per character. getCurrentId and getCurrentIndex report
     * job 4 at its last step for slot 10 when the expansion is present.
     */
    private byte[] currentIds;
    private byte[] currentIndices;
    /**
     * Trait ids per character. queues[0] is the household's five-entry list with -1 marking an
     * empty entry, and enqueue and dequeue edit it.
     */
    private byte[][] queues;
    private int extraCount;
    /**
     * Twelve raw bytes per extra record, handed out unchanged by getExtraData.
     */
    private byte[][] extraData;
    /**
     * One text id per disposition. Its length also sizes each character's dispositions row.
     */
    private short[] dispositionNames;
    private int optionCount;
    private short[] optionNames;
    private short[] optionGroups;
    /**
     * Option bit mask. collectActions, resolveReaction and findVariant test individual bits to
     * decide where an option is listed and how it resolves.
     */
    private int[] optionFlags;
    private short[] optionTimeouts;
    /**
     * Per option, parallel variant lists. findVariant picks the last variant whose disposition,
     * trait, state mask, repetition and condition rules all hold, and resolveReaction applies that
     * variant's gains and effect.
     */
    private byte[][] variantDispositions;
    private byte[][] variantTraits;
    private int[][] variantStateMasks;
    private short[][] variantFlags;
    private byte[][] variantRatingGains;
    private byte[][] variantStandingGains;
    private byte[][] variantDispositionTargets;
    private byte[][] variantDispositionGains;
    private short[][] variantEffects;
    /**
     * Raw bytes per option. An option whose mask has bit 0x800000 shares option 15's array instead
     * of owning one.
     */
    private byte[][] optionData;
    /**
     * Weekday bits matching stepMasks: day 0 is 4 and day 6 is 256, so mask bits 1 and 2 do not
     * stand for weekdays.
     */
    public static final int[] dayFlags = {4, 8, 16, 32, 64, 128, 256};
    /**
     * Text ids for weekdays 0 to 6. setCurrent uses them to name the day of the next shift.
     */
    public static final int[] messageIds = {478, 479, 480, 481, 482, 483, 484};
    /**
     * Milliseconds not yet turned into game minutes. tickTime converts them at 1000 ms per minute.
     */
    private int tickAccumulator;
    /**
     * Game time in minutes since the start. The minute of the day is clock % 1440 and the weekday
     * is (clock / 1440) % 7. init starts the clock at 840, which is 14:00 on day 0.
     */
    private int clock;
    private int money;
    private int stress;
    private boolean active;
    /**
     * Count per item, sized from the grid model's item count. addOwned caps each count at that
     * item's capacity.
     */
    private byte[] ownedCounts;
    /**
     * Skill progress, where each tier is worth 65536: 196608 is exactly tier 3. raiseLevel stops
     * adding once tier 5 is reached.
     */
    private int[] levels;
    public static final int[] extraMasks = {1, 2};
    public static final int[] extraModeMessageIds = {490, 491};
    /**
     * Weekday on which the household's shifts are suppressed, or -1 for none. setCurrent sets it
     * to today when a different job is taken, and computeStatus clears it on the first query made
     * on another day.
     */
    private byte blockedDay;
    /**
     * Salaried shifts since the job last changed. canAdvance needs at least 10.
     */
    private short streak;
    /**
     * Shifts missed since the job last changed. tickTime drops the job at 3, and advanceStep
     * forgives one on every third shift.
     */
    private short penalty;
    /**
     * Last step held per job, written by setCurrent. getCooldown reports it minus one.
     */
    private byte[] jobSteps;
    /**
     * Job id offered by findOfferedJob, or -1 after init. tick re-rolls it once its counter passes
     * 1440000 ms.
     */
    private byte rotation;
    private int tickCounter;
    /**
     * Index into phaseLevels, starting at -1 after init. currentLevel needs it to be set to a
     * valid phase first.
     */
    private byte phase;
    /**
     * Event offered to the player and waiting to be accepted, or -1 for none. acceptPending moves
     * it into a free activeSlots entry.
     */
    private byte pendingEvent;
    /**
     * Last event chosen, used as the starting point of tick's pseudo-random walk over events.
     */
    private short eventSeed;
    /**
     * Milliseconds since the pending event was offered or, when nothing is pending, since the last
     * one was cleared.
     */
    private int pendingTimer;
    /**
     * Four accepted event ids, with -1 marking a free entry. triggerEvent frees an entry when its
     * event is triggered.
     */
    private byte[] activeSlots;
    /**
     * Completion bits for the events of the current phase. triggerEvent numbers the bits by each
     * event's position among the events that match the phase level.
     */
    private int completedEvents;
    /**
     * Progress bits: 1 means every event of the phase is complete, 2 means claimOnce has fired, 4
     * means event 0 has been triggered and 8 means event 1 has been triggered.
     */
    private int progressFlags;
    /**
     * One clock stamp per tracked event, where -1 pauses that event's timer. tick fires the event
     * 4320 minutes after its stamp.
     */
    private int[] trackedTimes;
    /**
     * Ten clock stamps managed by canStartNewJob. A stamp older than 1440 minutes is freed.
     */
    private int[] jobTimes;
    /**
     * Milliseconds toward the next 500 ms meter drift step in tick.
     */
    private int meterTimer;
    /**
     * Current meter values, which addMeter keeps between 0 and 6553600.
     */
    private int[] meters;
    /**
     * Per-meter drift amount copied from initialTargets. Every 500 ms, tick adds half of
     * MathUtil.mul(rate, target) plus the base.
     */
    private int[] targetMeters;
    /**
     * Meter rates start at 65536 and are lowered by the target amounts of each effect in a slot.
     * setEffectSlot and readState keep each rate at 65536 minus the amounts of the effects
     * currently in slots.
     */
    private int[] meterRates;
    /**
     * Flat per-meter addition for the drift, set by setMeterBase and zeroed by init and reset.
     */
    private int[] baseMeters;
    /**
     * Six effect slots, each holding an effect id or -1 for free. Their timers count milliseconds
     * since the effect was placed.
     */
    private short[] effectSlots;
    private int[] effectTimers;
    /**
     * Text ids indexed by the dominantIndex 0 to 11 that recomputeDominant chooses.
     */
    private static final short[] dominantLabels = {259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270};
    /**
     * Four trait sums scaled by 65536. init fills them with 1638400, and recomputeDominant
     * rebuilds them from the effect slots.
     */
    private int[] traitTotals;
    private int dominantIndex;
    private int dominantValue;
    /**
     * Relationship state per character. 0 means the character has not been met yet, and tryDefault
     * moves it on from there. Slot 0 is left at 0 by init's loop.
     */
    private byte[] states;
    /**
     * Per-character flag bits. The code gives meaning through addFlagBit, markGroup and the option
     * masks, for example bit 1 for having interacted, bit 2 for group override and bits 512 and
     * 1024 for the group marks.
     */
    private short[] characterFlagBits;
    /**
     * Per character, ratingCount values scaled by 65536. adjustRating clamps rating 0 to ±30 units
     * and rating 1 to -5 to 30 units, and transitionSlot zeroes them on every state change.
     */
    private int[][] ratings;
    /**
     * Per character and disposition, values scaled by 65536. resolveReaction caps them at 200
     * units, and the largest positive one is the dominant disposition.
     */
    private int[][] dispositions;
    /**
     * The ten most recent options chosen toward each character, newest at index 0, with -1 for
     * empty. findVariant counts repeats in it.
     */
    private short[][] optionHistory;
    /**
     * Per character, a count for each queue position that advanceTraitCount raises to at most 3.
     */
    private byte[][] traitCounts;
    /**
     * Milliseconds toward the next disposition decay. tick applies the decay on the tick that
     * resets it to 0.
     */
    private int decayTimer;
    /**
     * Character last interacted with, or -1 for none. focusTicks counts frame time since then, and
     * the focus lapses once it reaches 10000.
     */
    private int focusSlot;
    private int focusTicks;
    /**
     * Values that effectFor selects by the low four bits of its argument.
     */
    private static final short[] effectIds = {103, 102, 101, 41, 104, 105, 106};
    /**
     * Milliseconds during which tick skips effects, character updates and event scheduling. Many
     * actions set it to 2500.
     */
    private int pauseTimer;
    /**
     * Ten dialog entries, where -1 marks a free id. setDialog, getBlockedValue and removeBlocked
     * share them, and readState and writeState persist all ten.
     */
    private byte[] dialogIds;
    private short[] dialogValues;

    /*####################################### LIFECYCLE #######################################*/
    public Npc(GameCanvas game) {
        // The tables must be loaded before init, because init sizes its state arrays from their
        // lengths.
        this.game = game;
        loadTables();
        init();
    }

    /*##################################### DATA LOADING #####################################*/
    private void loadTables() {
        // All thirteen tables are read in a fixed order from one entry. Counts are signed bytes,
        // except the transition counts, which are unsigned bytes, and the option count, which is a
        // short.
        DataArchive archive = game.getArchive();
        try {
            DataInputStream dis = new DataInputStream(archive.openEntry(28));

            // table 0: skills
            byte skillTotal = dis.readByte();
            short[] skillNames = new short[skillTotal];
            int[][] levelGains = new int[skillTotal][];
            short[][] stepTargets = new short[skillTotal][];
            for (int i = 0; i < skillTotal; i++) {
                skillNames[i] = dis.readShort();
                // Each skill record has exactly five gains and six targets, with no count bytes.
                int[] gains = new int[5];
                for (int j = 0; j < 5; j++) {
                    gains[j] = dis.readInt();
                }
                levelGains[i] = gains;
                short[] targets = new short[6];
                for (int j = 0; j < 6; j++) {
                    targets[j] = dis.readShort();
                }
                stepTargets[i] = targets;
            }

            // table 1: jobs
            byte jobTotal = dis.readByte();
            short[] jobNames = new short[jobTotal];
            byte[] jobCharacters = new byte[jobTotal];
            short[] iconIds = new short[jobTotal];
            short[][] stepTitles = new short[jobTotal][];
            short[][] stepSalaries = new short[jobTotal][];
            short[][] stepMasks = new short[jobTotal][];
            short[][] stepStarts = new short[jobTotal][];
            short[][] stepEnds = new short[jobTotal][];
            byte[][][] stepParams = new byte[jobTotal][][];
            for (int i = 0; i < jobTotal; i++) {
                jobNames[i] = dis.readShort();
                jobCharacters[i] = dis.readByte();
                // two values that are not kept
                dis.readShort();
                dis.readShort();
                iconIds[i] = dis.readShort();
                // Steps in this job. Each step record takes 16 bytes: five shorts, then a short, a
                // byte, a short and a byte for the parameters.
                byte stepTotal = dis.readByte();
                short[] titles = new short[stepTotal];
                short[] salaries = new short[stepTotal];
                short[] masks = new short[stepTotal];
                short[] starts = new short[stepTotal];
                short[] ends = new short[stepTotal];
                byte[][] params = new byte[stepTotal][];
                for (int j = 0; j < stepTotal; j++) {
                    titles[j] = dis.readShort();
                    salaries[j] = dis.readShort();
                    masks[j] = dis.readShort();
                    short start = dis.readShort();
                    short end = dis.readShort();
                    // times are stored as hhmm and kept as minutes of the day
                    int startMinutes = start % 100 + start / 100 * 60;
                    int endMinutes = end % 100 + end / 100 * 60;
                    starts[j] = (short) startMinutes;
                    ends[j] = (short) endMinutes;
                    byte[] param = new byte[4];
                    // Metric ids are stored as shorts and narrowed to bytes, so a stored -1
                    // remains the marker canPerform treats as no requirement.
                    param[0] = (byte) dis.readShort();
                    param[1] = dis.readByte();
                    param[2] = (byte) dis.readShort();
                    param[3] = dis.readByte();
                    params[j] = param;
                }
                stepTitles[i] = titles;
                stepSalaries[i] = salaries;
                stepMasks[i] = masks;
                stepStarts[i] = starts;
                stepEnds[i] = ends;
                stepParams[i] = params;
            }

            // table 2: activities
            byte activityTotal = dis.readByte();
            short[] activityIds = new short[activityTotal];
            short[] activityDurations = new short[activityTotal];
            short[] phaseLevels = new short[activityTotal];
            for (int i = 0; i < activityTotal; i++) {
                activityIds[i] = dis.readShort();
                activityDurations[i] = dis.readShort();
                phaseLevels[i] = dis.readShort();
            }

            // table 3: events
            byte eventTotal = dis.readByte();
            short[] eventNames = new short[eventTotal];
            short[] eventLevels = new short[eventTotal];
            for (int i = 0; i < eventTotal; i++) {
                eventNames[i] = dis.readShort();
                eventLevels[i] = dis.readShort();
            }

            // table 4: meters
            byte meterTotal = dis.readByte();
            short[] meterLabels = new short[meterTotal];
            int[] initialMeters = new int[meterTotal];
            int[] initialTargets = new int[meterTotal];
            short[] meterFlags = new short[meterTotal];
            int[] meterThresholds = new int[meterTotal];
            short[] meterMinValues = new short[meterTotal];
            short[] meterMaxValues = new short[meterTotal];
            for (int i = 0; i < meterTotal; i++) {
                meterLabels[i] = dis.readShort();
                initialMeters[i] = dis.readInt();
                initialTargets[i] = dis.readInt();
                meterFlags[i] = dis.readShort();
                meterThresholds[i] = dis.readInt();
                meterMinValues[i] = dis.readShort();
                meterMaxValues[i] = dis.readShort();
            }

            // table 5: tracked events
            byte[] trackedEvents = new byte[dis.readByte()];
            dis.readFully(trackedEvents);

            // table 6: effects
            byte effectTotal = dis.readByte();
            short[] effectPriorities = new short[effectTotal];
            int[] effectDurations = new int[effectTotal];
            byte[] effectFollowUps = new byte[effectTotal];
            byte[] effectTrackers = new byte[effectTotal];
            byte[] effectTypes = new byte[effectTotal];
            byte[][] effectMeters = new byte[effectTotal][];
            int[][] effectLimits = new int[effectTotal][];
            byte[][] effectTraits = new byte[effectTotal][];
            byte[][] effectTraitAmounts = new byte[effectTotal][];
            byte[][] effectTargetMeters = new byte[effectTotal][];
            int[][] effectTargetAmounts = new int[effectTotal][];
            for (int i = 0; i < effectTotal; i++) {
                // After the priority, duration, follow-up, tracker and type, three counted lists
                // follow: meter limits, trait amounts and meter target amounts.
                effectPriorities[i] = dis.readShort();
                effectDurations[i] = dis.readInt();
                effectFollowUps[i] = dis.readByte();
                effectTrackers[i] = dis.readByte();
                effectTypes[i] = dis.readByte();
                // A limit's sign chooses the test in conditionsHold. For example, -1310720 holds
                // while the meter is below 20 units, and 1310720 holds while it is above 20.
                byte limitTotal = dis.readByte();
                byte[] limitMeters = new byte[limitTotal];
                int[] limits = new int[limitTotal];
                for (int j = 0; j < limitTotal; j++) {
                    limitMeters[j] = dis.readByte();
                    limits[j] = dis.readInt();
                }
                effectMeters[i] = limitMeters;
                effectLimits[i] = limits;
                byte effectTraitTotal = dis.readByte();
                byte[] traits = new byte[effectTraitTotal];
                byte[] traitAmounts = new byte[effectTraitTotal];
                for (int j = 0; j < effectTraitTotal; j++) {
                    // Trait ids are stored as shorts and narrowed to bytes. recomputeDominant uses
                    // them as indexes into its four totals.
                    traits[j] = (byte) dis.readShort();
                    traitAmounts[j] = dis.readByte();
                }
                effectTraits[i] = traits;
                effectTraitAmounts[i] = traitAmounts;
                byte targetTotal = dis.readByte();
                byte[] targetMeters = new byte[targetTotal];
                int[] targetAmounts = new int[targetTotal];
                for (int j = 0; j < targetTotal; j++) {
                    targetMeters[j] = dis.readByte();
                    targetAmounts[j] = dis.readInt();
                }
                effectTargetMeters[i] = targetMeters;
                effectTargetAmounts[i] = targetAmounts;
            }

            // table 7: traits
            byte traitTotal = dis.readByte();
            short[] traitNames = new short[traitTotal];
            short[] traitReplacements = new short[traitTotal];
            for (int i = 0; i < traitTotal; i++) {
                traitNames[i] = dis.readShort();
                // The replacement is read as a byte and widened to a short, so -1 still means no
                // replacement for enqueue.
                traitReplacements[i] = dis.readByte();
            }
            // Only a count follows here, with no records of its own.
            byte ratingTotal = dis.readByte();

            // table 8: states
            byte stateTotal = dis.readByte();
            short[] stateMessages = new short[stateTotal];
            byte[] typeFlags = new byte[stateTotal];
            short[] stateRecoveries = new short[stateTotal];
            short[] stateTitles = new short[stateTotal];
            byte[][] transitionTargets = new byte[stateTotal][];
            byte[][] transitionRatings = new byte[stateTotal][];
            short[][] transitionRequirements = new short[stateTotal][];
            for (int i = 0; i < stateTotal; i++) {
                stateMessages[i] = dis.readShort();
                typeFlags[i] = dis.readByte();
                stateRecoveries[i] = dis.readShort();
                stateTitles[i] = dis.readShort();
                // This count is read unsigned, so a state can list 0 to 255 transitions.
                int transitionTotal = dis.readUnsignedByte();
                byte[] targets = new byte[transitionTotal];
                byte[] ratingIds = new byte[transitionTotal];
                short[] requirements = new short[transitionTotal];
                for (int j = 0; j < transitionTotal; j++) {
                    targets[j] = dis.readByte();
                    ratingIds[j] = dis.readByte();
                    requirements[j] = dis.readShort();
                }
                transitionTargets[i] = targets;
                transitionRatings[i] = ratingIds;
                transitionRequirements[i] = requirements;
            }

            // table 9: characters
            byte characterTotal = dis.readByte();
            short[] characterNames = new short[characterTotal];
            byte[] characterTypes = new byte[characterTotal];
            // Ten counter bytes per character are read without a count byte.
            byte[][] counters = new byte[characterTotal][10];
            short[] characterGroups = new short[characterTotal];
            byte[] characterFlags = new byte[characterTotal];
            byte[] characterInfo = new byte[characterTotal];
            byte[] currentIds = new byte[characterTotal];
            byte[] currentIndices = new byte[characterTotal];
            byte[][] queues = new byte[characterTotal][];
            for (int i = 0; i < characterTotal; i++) {
                characterNames[i] = dis.readShort();
                characterTypes[i] = dis.readByte();
                for (int j = 0; j < 10; j++) {
                    counters[i][j] = dis.readByte();
                }
                characterGroups[i] = dis.readShort();
                characterFlags[i] = dis.readByte();
                characterInfo[i] = dis.readByte();
                currentIds[i] = dis.readByte();
                currentIndices[i] = dis.readByte();
                // A counted list of trait ids that indexOfTrait searches. For slot 0, init
                // replaces it when its length is not five.
                byte[] queue = new byte[dis.readByte()];
                dis.readFully(queue);
                queues[i] = queue;
                // a block that is read but not kept
                byte[] skipped = new byte[dis.readByte()];
                dis.readFully(skipped);
            }

            // table 10: extra data
            byte extraTotal = dis.readByte();
            // Each extra record is a fixed twelve bytes, with no count byte.
            byte[][] extraData = new byte[extraTotal][12];
            for (int i = 0; i < extraTotal; i++) {
                for (int j = 0; j < 12; j++) {
                    extraData[i][j] = dis.readByte();
                }
            }

            // table 11: dispositions
            byte dispositionTotal = dis.readByte();
            short[] dispositionNames = new short[dispositionTotal];
            for (int i = 0; i < dispositionTotal; i++) {
                dispositionNames[i] = dis.readShort();
            }

            // table 12: options
            short optionTotal = dis.readShort();
            short[] optionNames = new short[optionTotal];
            short[] optionGroups = new short[optionTotal];
            int[] optionFlags = new int[optionTotal];
            short[] optionTimeouts = new short[optionTotal];
            byte[][] optionData = new byte[optionTotal][];
            byte[][] variantDispositions = new byte[optionTotal][];
            byte[][] variantTraits = new byte[optionTotal][];
            int[][] variantStateMasks = new int[optionTotal][];
            short[][] variantFlags = new short[optionTotal][];
            byte[][] variantRatingGains = new byte[optionTotal][];
            byte[][] variantStandingGains = new byte[optionTotal][];
            byte[][] variantDispositionTargets = new byte[optionTotal][];
            byte[][] variantDispositionGains = new byte[optionTotal][];
            short[][] variantEffects = new short[optionTotal][];
            for (int i = 0; i < optionTotal; i++) {
                optionNames[i] = dis.readShort();
                optionGroups[i] = dis.readShort();
                // The mask is kept in optionFlags and also decides, further down, whether this
                // option stores its own data bytes or shares them.
                int mask = dis.readInt();
                optionFlags[i] = mask;
                optionTimeouts[i] = dis.readShort();
                byte variantTotal = dis.readByte();
                byte[] requiredDispositions = new byte[variantTotal];
                byte[] traits = new byte[variantTotal];
                int[] stateMasks = new int[variantTotal];
                short[] flags = new short[variantTotal];
                byte[] ratingGains = new byte[variantTotal];
                byte[] standingGains = new byte[variantTotal];
                byte[] favored = new byte[variantTotal];
                byte[] favoredGains = new byte[variantTotal];
                short[] effects = new short[variantTotal];
                for (int j = 0; j < variantTotal; j++) {
                    requiredDispositions[j] = dis.readByte();
                    traits[j] = dis.readByte();
                    int stateMask = dis.readInt();
                    flags[j] = dis.readShort();
                    ratingGains[j] = dis.readByte();
                    standingGains[j] = dis.readByte();
                    favored[j] = dis.readByte();
                    favoredGains[j] = dis.readByte();
                    effects[j] = dis.readShort();
                    // masks with the lowest bit set are stored complemented
                    stateMasks[j] = (stateMask & 1) != 0 ? ~stateMask : stateMask;
                }
                // In the shared case only this length byte is consumed, so the stream carries no
                // data bytes for the option.
                byte dataLength = dis.readByte();
                byte[] data;
                if ((mask & 0x800000) != 0) {
                    // shares the data of option 15
                    data = optionData[15];
                } else {
                    data = new byte[dataLength];
                    dis.readFully(data);
                }
                variantDispositions[i] = requiredDispositions;
                variantTraits[i] = traits;
                variantStateMasks[i] = stateMasks;
                variantFlags[i] = flags;
                variantRatingGains[i] = ratingGains;
                variantStandingGains[i] = standingGains;
                variantDispositionTargets[i] = favored;
                variantDispositionGains[i] = favoredGains;
                variantEffects[i] = effects;
                optionData[i] = data;
            }

            dis.close();

            // Fields are assigned only after every table has parsed, so a failed read replaces
            // either all of the tables or none of them.
            this.skillNames = skillNames;
            this.levelGains = levelGains;
            this.stepTargets = stepTargets;
            this.jobNames = jobNames;
            this.jobCharacters = jobCharacters;
            this.iconIds = iconIds;
            this.stepTitles = stepTitles;
            this.stepSalaries = stepSalaries;
            this.stepMasks = stepMasks;
            this.stepStarts = stepStarts;
            this.stepEnds = stepEnds;
            this.stepParams = stepParams;
            this.activityIds = activityIds;
            this.activityDurations = activityDurations;
            this.phaseLevels = phaseLevels;
            this.eventNames = eventNames;
            this.eventLevels = eventLevels;
            this.meterCount = meterTotal;
            this.meterLabels = meterLabels;
            this.initialMeters = initialMeters;
            this.initialTargets = initialTargets;
            this.meterFlags = meterFlags;
            this.meterThresholds = meterThresholds;
            this.meterMinValues = meterMinValues;
            this.meterMaxValues = meterMaxValues;
            this.trackedEvents = trackedEvents;
            this.effectCount = effectTotal;
            this.effectPriorities = effectPriorities;
            this.effectDurations = effectDurations;
            this.effectFollowUps = effectFollowUps;
            this.effectTrackers = effectTrackers;
            this.effectTypes = effectTypes;
            this.effectMeters = effectMeters;
            this.effectLimits = effectLimits;
            this.effectTraits = effectTraits;
            this.effectTraitAmounts = effectTraitAmounts;
            this.effectTargetMeters = effectTargetMeters;
            this.effectTargetAmounts = effectTargetAmounts;
            this.traitNames = traitNames;
            this.traitReplacements = traitReplacements;
            this.ratingCount = ratingTotal;
            this.stateMessages = stateMessages;
            this.typeFlags = typeFlags;
            this.stateRecoveries = stateRecoveries;
            this.stateTitles = stateTitles;
            this.transitionTargets = transitionTargets;
            this.transitionRatings = transitionRatings;
            this.transitionRequirements = transitionRequirements;
            this.characterCount = characterTotal;
            this.characterNames = characterNames;
            this.characterTypes = characterTypes;
            this.counters = counters;
            this.characterGroups = characterGroups;
            this.characterFlags = characterFlags;
            this.characterInfo = characterInfo;
            this.currentIds = currentIds;
            this.currentIndices = currentIndices;
            this.queues = queues;
            this.extraCount = extraTotal;
            this.extraData = extraData;
            this.dispositionNames = dispositionNames;
            this.optionCount = optionTotal;
            this.optionNames = optionNames;
            this.optionGroups = optionGroups;
            this.optionFlags = optionFlags;
            this.optionTimeouts = optionTimeouts;
            this.variantDispositions = variantDispositions;
            this.variantTraits = variantTraits;
            this.variantStateMasks = variantStateMasks;
            this.variantFlags = variantFlags;
            this.variantRatingGains = variantRatingGains;
            this.variantStandingGains = variantStandingGains;
            this.variantDispositionTargets = variantDispositionTargets;
            this.variantDispositionGains = variantDispositionGains;
            this.variantEffects = variantEffects;
            this.optionData = optionData;
        } catch (IOException e) {
            // the tables stay unset when the archive can't be read
        }
    }

    /*##################################### CLOCK #####################################*/
    public final int getClock() {
        return clock;
    }

    public final int getMinuteOfDay() {
        // For example, clock 2900 is minute 20 of day 2, since 2900 - 2880 = 20.
        return clock % 1440;
    }

    public final int getDayOfWeek() {
        return getDayOfWeek(clock);
    }

    private static int getDayOfWeek(int time) {
        // Weekday 0 to 6, counted from the first day. init's clock of 840 falls on weekday 0.
        return time / 1440 % 7;
    }

    public final int getDayIndex() {
        // Whole days since the starting 14:00: clock 840 to 2279 gives 0, and 2280 gives 1.
        return (clock - 840) / 1440;
    }

    public final int getMoney() {
        return money;
    }

    public final int getStress() {
        return stress;
    }

    /**
     * Negative amounts also raise stress by the same magnitude and never fire the money events.
     * Positive amounts fire event 24 at 1000 and event 40 at 5000 on every call past those marks.
     */
    public final void addMoney(int amount) {
        money += amount;
        if (amount < 0) {
            stress -= amount;
            return;
        }
        if (money >= 1000) {
            triggerEvent(24);
        }
        if (money >= 5000) {
            triggerEvent(40);
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Turns elapsed milliseconds into game minutes and keeps the remainder. Only a total above
     * 1000 advances the clock, so exactly 1000 ms waits for the next call. For example, 2500 ms
     * advances 2 minutes and keeps 500.
     */
    private void tickTime(int ms) {
        tickAccumulator += ms;
        if (tickAccumulator > 1000) {
            int minutes = tickAccumulator / 1000;
            tickAccumulator -= minutes * 1000;
            int start = clock;
            clock += minutes;
            GameScreen screen = game.getScreen();
            int end = clock;
            // The missed-shift check runs on the screen's household object and its slot 0 job, not
            // necessarily on this instance's fields.
            Npc household = screen.household;
            // The check is skipped while the player's isSpecialAction() is true or the household
            // has no job.
            if (!screen.player.isSpecialAction() && household.getCurrentId(0) != -1) {
                // Each minute passed is checked. Status 2 covers the first 60 minutes after the
                // start, so the change to status 4 is seen at start + 60. For example, with start
                // 540, t = 599 goes to 600.
                for (int t = start; t < end; t++) {
                    int before = household.computeStatus(0, t);
                    int after = household.computeStatus(0, t + 1);
                    // the start of the shift passed without showing up
                    if ((before & 2) != 0 && (after & 4) != 0) {
                        // On the third missed shift the job is dropped, and setCurrent(-1, 0) also
                        // resets the streak and the penalty.
                        household.penalty++;
                        if (household.penalty >= 3) {
                            household.setCurrent(-1, 0);
                        }
                        screen.clearStatusNotices();
                        // The message pair depends on whether the job was just lost. The return
                        // ends the scan, so a second missed start in the same call is not counted,
                        // although the clock has already advanced past it.
                        if (household.getCurrentId(0) == -1) {
                            screen.showMessageScreen(469, 468, 2);
                            return;
                        }
                        screen.showMessageScreen(467, 466, 2);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only state 62 is worth points, 10 of them. Every other state gives 0.
     */
    public static int pointsFor(int state) {
        if (state == 62) {
            return 10;
        }
        return 0;
    }

    public final int nextEventTime(int index) {
        int now = clock;
        int time;
        if (index == 0) {
            // For slot 0 the 600-minute delay is scaled through MathUtil by 65536 minus meter 1's
            // ratio to its 6553600 maximum, so it depends on how full meter 1 is. Other slots wait
            // a flat 600 minutes.
            time = now + MathUtil.mul(65536 - MathUtil.div(meters[1], 6553600), 600);
        } else {
            time = now + 600;
        }
        int returnTime;
        // A job's next start minus 60 minutes replaces the delay when it is earlier, still ahead
        // and under a day away. For example, at now 3480 with the next start at 4860, the
        // candidate 4800 is 1320 minutes away and is taken if it is smaller.
        if (getCurrentId(index) != -1 && (returnTime = computeReturnTime(index, now) - 60) > now && returnTime - now < 1440) {
            time = Math.min(returnTime, time);
        }
        return time;
    }

    public final void resetDay() {
        int minutes;
        // Advances to the end of the household's current step, wrapping past midnight. For
        // example, an end of 1020 at minute 1200 gives -180 + 1440 = 1260 minutes.
        if ((minutes = getStepEnd(getCurrentId(0), getCurrentIndex(0)) - getMinuteOfDay()) < 0) {
            minutes += 1440;
        }
        tickTime(minutes * 1000);
        // Meter changes are in 65536 units: -983040 is -15, -1310720 is -20 and -1638400 is -25.
        // The first two changes are skipped while effect 3 or effect 6 sits in a slot.
        addMeterUnlessActive(1, -983040, 3);
        addMeterUnlessActive(3, -1310720, 6);
        addMeter(5, -1638400);
        // Meter 2 gains 50 units while it is below 35 units, and loses 15 otherwise.
        addMeter(2, meters[2] < 2293760 ? 3276800 : -983040);
        // Meter 0 drops 20 units unless the household holds job 0 or effect 0 is active. Having no
        // job (-1) still drops it.
        if (getCurrentId(0) != 0) {
            addMeterUnlessActive(0, -1310720, 0);
        }
        // Holds tick's effect, character and event work for 2500 ms after the jump.
        pauseTimer = 2500;
    }

    public final void performActivities() {
        GameCanvas game = this.game;
        GameScreen screen = game.getScreen();
        int start = getMinuteOfDay();
        // wake - start is always 360, so this advances the clock six hours.
        int wake = start + 360;
        int diff;
        if ((diff = wake - start) < 0) {
            diff += 1440;
        }
        tickTime(diff * 1000);
        addMeter(3, -1310720);
        screen.eventCounts = null;
        screen.eventTotal = 0;
        // The find chances rise with the tier of skill 2.
        int tier = getTier(2);
        int chance = 0;
        for (int i = 0; i < 5; i++) {
            int event;
            int item;
            // Five draws, each of which picks one of items 21 to 25 at random. The chance is
            // compared against randomInt(0, 99), so it works as a percentage. For example, at tier
            // 3 item 24 has 20 + 30 = 50.
            switch (event = game.randomInt(0, 4)) {
                case 0:
                    item = 21;
                    chance = 50 + tier * 6;
                    break;
                case 1:
                    item = 22;
                    chance = 40 + tier * 7;
                    break;
                case 2:
                    item = 23;
                    chance = 35 + tier * 7;
                    break;
                case 3:
                    item = 24;
                    chance = 20 + tier * 10;
                    break;
                case 4:
                    item = 25;
                    chance = 15 + tier * 10;
                    break;
                default:
                    item = -1;
                    break;
            }
            if (item != -1 && game.randomInt(0, 99) < chance) {
                addOwned(item, 1);
                if (screen.eventCounts == null) {
                    // The per-draw counts for the screen are allocated only when the first item is
                    // found, so a run with no finds leaves them null and the total at 0.
                    screen.eventCounts = new int[5];
                }
                screen.eventCounts[event]++;
                screen.eventTotal++;
            }
        }
        // After the draws, skill 2 is raised through the screen and event 0 is triggered, which
        // also sets progress bit 4.
        screen.raiseSkill(2);
        triggerEvent(0);
        pauseTimer = 2500;
    }

    public final void fastForward(int time) {
        // Jumps to the given minute. Meter 1 gains 100 units, which addMeter clamps to the
        // maximum, and meter 2 loses 10.
        tickTime((time - clock) * 1000);
        addMeter(1, 6553600);
        addMeter(2, -655360);
        addMeterUnlessActive(0, -1310720, 0);
        addMeterUnlessActive(3, -983040, 6);
        pauseTimer = 2500;
    }

    /*##################################### ITEMS #####################################*/
    public final int getOwnedCount(int index) {
        return ownedCounts[index];
    }

    /**
     * Paired with getOwnedItem: the length minus GameCanvas.count(0, ownedCounts) is the number of
     * positions getOwnedItem can address.
     */
    public final int countUnowned() {
        return ownedCounts.length - GameCanvas.count(0, ownedCounts);
    }

    /**
     * This returns the position of the index-th entry whose count is not zero, not a count.
     */
    public final int getOwnedItem(int index) {
        return GameCanvas.indexOfNth(index, ownedCounts, 0);
    }

    public final void addOwned(int index, int amount) {
        // The count is capped at the item's capacity but has no lower bound. tryConsume subtracts
        // only after checking that every ingredient is present.
        int max = game.getGridModel().getCapacity(index);
        ownedCounts[index] = (byte) Math.min(max, ownedCounts[index] + amount);
        // Gaining any item that has grid flag 0x400 triggers event 16. tick leaves that event open
        // while some 0x400 item is still unowned.
        if (amount > 0 && (game.getGridModel().getFlags(index) & 0x400) != 0) {
            triggerEvent(16);
        }
    }

    /**
     * Builds a list headed by the option's name, with one entry per owned item that has flag
     * 0x400. Each id entry repeats the option number.
     */
    public final void collectItems(short[] names, short[] ids, int option) {
        short name = optionNames[option];
        GameCanvas.resetList(names, name);
        GameCanvas.resetList(ids, name);
        Bounds bounds = game.getGridModel();
        byte[] owned = this.ownedCounts;
        for (int i = 0; i < owned.length; i++) {
            if (owned[i] > 0 && (bounds.getFlags(i) & 0x400) != 0) {
                GameCanvas.appendCode(names, bounds.getItemLabel(i));
                GameCanvas.appendCode(ids, option);
            }
        }
    }

    public final boolean tryConsume(int id) {
        Bounds bounds = game.getGridModel();
        int total = bounds.getIngredientCount(id);
        // Two passes, so nothing is removed unless every ingredient has at least one unit.
        for (int i = 0; i < total; i++) {
            int item = bounds.getIngredient(id, i);
            if (ownedCounts[item] < 1) {
                return false;
            }
        }
        for (int i = 0; i < total; i++) {
            addOwned(bounds.getIngredient(id, i), -1);
        }
        return true;
    }

    public final boolean ownsFirst() {
        if (ownedCounts[0] > 0) {
            return true;
        }
        return false;
    }

    /*##################################### SLOTS #####################################*/
    public final int getLevel(int index) {
        return levels[index];
    }

    public final int getSkillCount() {
        return skillNames.length;
    }

    public final int getSkillName(int index) {
        return skillNames[index];
    }

    public final int getStepTarget(int index) {
        // The target for the skill's next step, chosen by the current tier 0 to 5.
        return stepTargets[index][getTier(index)];
    }

    public final int getTier(int index) {
        // For example, 150000 / 65536 gives tier 2.
        return levels[index] / 65536;
    }

    public final void raiseLevel(int index) {
        int[] levels = this.levels;
        int tier;
        if ((tier = getTier(index)) < 5) {
            levels[index] += levelGains[index][tier];
            // The cap stops at the next tier boundary, so one call rises at most one tier. For
            // example, tier 2 at 190000 plus a gain of 20000 is cut to 196608, which is tier 3.
            levels[index] = Math.min(levels[index], 65536 * (tier + 1));
        }
    }

    public final void setCurrent(int id, int index) {
        // The previous id and step are captured first to pick the message: 460 for a different
        // job, 461 for a higher step of the same job, and 463 otherwise.
        byte prevId = currentIds[0];
        byte prevIndex = currentIndices[0];
        // The new ids are stored before computeReturnTime runs below, so the next shift is
        // computed for the new job.
        currentIds[0] = (byte) id;
        currentIndices[0] = (byte) index;
        if (id != -1) {
            jobSteps[id] = (byte) index;
        }
        // The streak and the penalty restart on every call, including the job loss from tickTime
        // with id -1.
        streak = 0;
        penalty = 0;
        if (id != -1) {
            // Taking a new job blocks shifts for the rest of today through blockedDay. Keeping the
            // same job does not.
            if (prevId != id) {
                blockedDay = (byte) getDayOfWeek(clock);
            }
            GameCanvas game = this.game;
            GameScreen screen = game.getScreen();
            int message = prevId == id ? index > prevIndex ? 461 : 463 : 460;
            // For a new job, computeReturnTime sees blockedDay already set to today, so the next
            // shift lands on a later day.
            int day = getDayOfWeek(computeReturnTime(0, clock));
            int dayMessage;
            // When the next shift falls on tomorrow's weekday, text 485 replaces the weekday name.
            if (getDayOfWeek(clock + 1440) == day) {
                dayMessage = 485;
            } else {
                dayMessage = messageIds[day];
            }
            Icon dayIcon = game.getText(dayMessage);
            Icon defaultIcon = game.createIcon();
            // The step's start minute is pushed before formatText writes id -11, and
            // showMessageScreen then shows id -11 with the step title.
            game.pushTimeOfDay(stepStarts[id][index]);
            game.formatText(-11, message, dayIcon, defaultIcon);
            screen.showMessageScreen(-11, getStepTitle(id, index), 0);
        }
    }

    public final int advanceStep() {
        // Pays the current step's salary through addMoney, so the money events can fire here.
        int salary = getStepSalary(getCurrentId(0), getCurrentIndex(0));
        addMoney(salary);
        streak++;
        // One missed shift is forgiven on streaks 2, 5, 8 and so on. For example, a penalty of 2
        // falls to 1 on the second shift and to 0 on the fifth.
        if (streak % 3 == 2 && penalty > 0) {
            penalty--;
        }
        return salary;
    }

    public final int getMetric(int metric) {
        // Metric ids: 1 is the tier of skill 2, 2 is the streak, 3 counts the characters whose
        // state has type flag 0x10, 5 is the tier of skill 3, and any other id is the tier of
        // skill 0.
        switch (metric) {
            case 1:
                return getTier(2);
            case 2:
                return streak;
            case 3: {
                int count = 0;
                for (int i = 1; i < characterCount; i++) {
                    byte state = states[i];
                    if ((typeFlags[state] & 0x10) != 0) {
                        count++;
                    }
                }
                return count;
            }
            case 5:
                return getTier(3);
            default:
                return getTier(0);
        }
    }

    /**
     * Text ids keyed by the same metric ids as getMetric, with the same default branch.
     */
    public static int messageFor(int metric) {
        switch (metric) {
            case 1:
                return 714;
            case 2:
                return 533;
            case 3:
                return 532;
            case 5:
                return 372;
            default:
                return 358;
        }
    }

    /**
     * Both metric requirements must hold. The job is also refused while the character of the job
     * is in a state with type flag 2.
     */
    public final boolean canPerform(int id, int index) {
        byte[] params = stepParams[id][index];
        byte firstMetric = params[0];
        byte firstMin = params[1];
        // A metric id of -1 skips its check. Otherwise getMetric must reach the stored minimum,
        // and a metric of 2 compares the streak.
        if (firstMetric != -1 && getMetric(firstMetric) < firstMin) {
            return false;
        }
        byte secondMetric = params[2];
        byte secondMin = params[3];
        if (secondMetric != -1 && getMetric(secondMetric) < secondMin) {
            return false;
        }
        byte character = jobCharacters[id];
        byte state = states[character];
        if ((typeFlags[state] & 2) != 0) {
            return false;
        }
        return true;
    }

    public final boolean canAdvance() {
        int id = getCurrentId(0);
        int index;
        // Advancing needs a next step in the same job, that step passing canPerform, and a streak
        // of at least 10.
        if ((index = getCurrentIndex(0)) < stepTitles[id].length - 1 && canPerform(id, index + 1) && streak >= 10) {
            return true;
        }
        return false;
    }

    public final int findOfferedJob() {
        byte current = currentIds[0];
        int slot = -1;
        int minute;
        // A job is offered only between 07:30 and 18:30 (minutes 450 to 1110) and only when the
        // rotation job is not the current one.
        if ((minute = getMinuteOfDay()) >= 450 && minute <= 1110 && rotation != current) {
            slot = rotation;
            if (!canPerform(slot, 0)) {
                int count = countJobs();
                int i;
                for (i = 0; i < count; i++) {
                    slot++;
                    // Searches the following ids cyclically, skipping the current job. For
                    // example, with count 5 and rotation 3 it tries 4, 0, 1, 2 and then 3. It
                    // returns -1 after a full cycle with no performable job.
                    if ((slot %= count) != -1 && slot != current && canPerform(slot, 0)) {
                        break;
                    }
                }
                if (i == count) {
                    slot = -1;
                }
                return slot;
            }
        }
        return slot;
    }

    public final int getCooldown(int id) {
        if (id == -1) {
            return 0;
        }
        // For example, a job last held at step 3 reports 2, and step 0 or 1 reports 0. With no
        // job, -1 reports 0.
        return Math.max(jobSteps[id] - 1, 0);
    }

    public final int getSlotStatus(int index) {
        return computeStatus(index, clock);
    }

    // 1: shift soon, 2: shift starting, 4: on shift, 8: off shift; 0x10: inside the resting window
    private int computeStatus(int index, int time) {
        int day = getDayOfWeek(time);
        int minute = time % 1440;
        // Without a job the resting window is 22:00 to 08:00. Trait 10 in the character's queue
        // moves it to 23:00 to 09:00, and trait 11 to 21:00 to 07:00.
        int windowEnd = 480;
        if (indexOfTrait(index, 10) != -1) {
            windowEnd = 540;
        } else if (indexOfTrait(index, 11) != -1) {
            windowEnd = 420;
        }
        int windowStart = windowEnd - 600;
        byte id;
        int status;
        if ((id = currentIds[index]) == -1) {
            status = 8;
        } else {
            byte step = currentIndices[index];
            short start = stepStarts[id][step];
            // On the blocked weekday the household always reads off shift. The first household
            // query on another day clears blockedDay, so this status query changes state.
            if (index != 0 || day != blockedDay) {
                if (index == 0) {
                    blockedDay = -1;
                }
                int dayFlag = dayFlags[day];
                if ((stepMasks[id][step] & dayFlag) != 0) {
                    short end = stepEnds[id][step];
                    // For example, with start 540 and end 1020: minutes 510 to 539 give 1, 540 to
                    // 599 give 2, 600 to 1019 give 4, and the rest of the day gives 8.
                    if (minute >= start - 30) {
                        if (minute < start) {
                            status = 1;
                        } else if (minute < start + 60) {
                            status = 2;
                        } else if (minute < end) {
                            status = 4;
                        } else {
                            status = 8;
                        }
                    } else {
                        status = 8;
                    }
                } else {
                    status = 8;
                }
            } else {
                status = 8;
            }
            // With a job, the resting window runs from 11 hours to 1 hour before the step starts.
            // For example, a start of 540 gives 22:00 to 08:00.
            windowStart = start - 660;
            windowEnd = start - 60;
        }
        int from = (windowStart + 1440) % 1440;
        int to = (windowEnd + 1440) % 1440;
        // Handles a window that wraps past midnight. For example, with from 1320 and to 480,
        // minute 100 is inside and minute 600 is outside.
        boolean inWindow = from < to ? minute >= from && minute <= to : !(minute < from && minute > to);
        if (inWindow) {
            status |= 0x10;
        }
        return status;
    }

    private int computeReturnTime(int index, int time) {
        int id = getCurrentId(index);
        int step = getCurrentIndex(index);
        int mask = getStepMask(id, step);
        int start = getStepStart(id, step);
        int minute = time % 1440;
        int today;
        int day = today = getDayOfWeek(time);
        // Looks up to seven days ahead for a weekday in the step's mask that is not the
        // household's blocked day. Today only counts while its start is still ahead. If no day
        // matches, the loop ends on today + 6.
        for (int i = 0; i < 7; i++) {
            day = (today + i) % 7;
            if ((mask & dayFlags[day]) != 0 && (index != 0 || day != blockedDay) && (day != today || minute < start)) {
                break;
            }
        }
        // For example, at clock 3480 (day 2, minute 600) with a mask of days 2 and 4 and a start
        // of 540, today is passed by and the result is 2880 + 540 + 2 × 1440 = 6300.
        int result = clock / 1440 * 1440 + start;
        if (day != today) {
            result += (day - today + 7) % 7 * 1440;
        }
        return result;
    }

    public final boolean isBlocked(Actor occupant) {
        // Any occupant makes the slot free. With none, it is blocked from half an hour before the
        // household's shift until an hour after the shift starts.
        if (occupant != null) {
            return false;
        }
        if ((getSlotStatus(0) & 3) != 0) {
            return true;
        }
        return false;
    }

    public final int getStepCount(int id) {
        return stepTitles[id].length;
    }

    public final int getJobName(int id) {
        // With id -1, meaning no job, text 492 is returned instead of indexing the table.
        if (id == -1) {
            return 492;
        }
        return jobNames[id];
    }

    public final int getJobCharacter(int id) {
        return jobCharacters[id];
    }

    public final int getIconId(int id) {
        return iconIds[id];
    }

    public final int getStepTitle(int id, int step) {
        return stepTitles[id][step];
    }

    public final int getStepSalary(int id, int step) {
        return stepSalaries[id][step];
    }

    public final int getStepMask(int id, int step) {
        return stepMasks[id][step];
    }

    public final int getStepStart(int id, int step) {
        return stepStarts[id][step];
    }

    public final int getStepEnd(int id, int step) {
        return stepEnds[id][step];
    }

    public final byte[] getStepParams(int id, int step) {
        return stepParams[id][step];
    }

    public final int countJobs() {
        int length = jobNames.length;
        // Without the expansion the last job is left out, and tick's rotation roll and
        // findOfferedJob both stay within that shorter count.
        if (!game.hasExpansion()) {
            length--;
        }
        return length;
    }

    /*##################################### PHASE #####################################*/
    public final int getPhase() {
        return phase;
    }

    public final void setPhase(int phase) {
        this.phase = (byte) phase;
    }

    public final int getActivityCount() {
        return activityIds.length;
    }

    public final short getActivityId(int index) {
        // Activity 1 shows text 392 instead while the household's counter 0 equals 1.
        if (index == 1 && getCounter(0, 0) == 1) {
            return 392;
        }
        return activityIds[index];
    }

    public final short getActivityDuration(int index) {
        return activityDurations[index];
    }

    private int currentLevel() {
        // The phase's level mask, which selects the events of the phase through eventLevels.
        return phaseLevels[phase];
    }

    public final int countPhaseEvents() {
        // Counts, and getPhaseEvent indexes, the events whose level shares a bit with the phase
        // level.
        return GameCanvas.countMasked(currentLevel(), eventLevels);
    }

    public final int getPhaseEvent(int index) {
        return GameCanvas.indexOfNthMasked(index, eventLevels, currentLevel());
    }

    public final boolean claimOnce() {
        // Returns true exactly once after progress bit 1 is set, which triggerEvent does when all
        // of the phase's events are complete.
        if (hasFlag(1) && !hasFlag(2)) {
            setFlag(2);
            return true;
        }
        return false;
    }

    private boolean hasFlag(int flag) {
        if ((progressFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(int flag) {
        progressFlags |= flag;
    }

    /*##################################### EVENTS #####################################*/
    public final void acceptPending() {
        int slot;
        // Moves the pending offer into the first free event entry and resets the offer timer.
        // Nothing happens if every entry is taken or nothing is pending.
        if ((slot = findSlot(-1)) != -1 && pendingEvent != -1) {
            activeSlots[slot] = pendingEvent;
            pendingEvent = -1;
            pendingTimer = 0;
            game.getScreen().motiveAnims[slot].setSprite(121, 16);
        }
    }

    public final boolean hasFreeEventSlot() {
        if (GameCanvas.indexOf(-1, activeSlots) != -1) {
            return true;
        }
        return false;
    }

    private int findSlot(int event) {
        return GameCanvas.indexOf(event, activeSlots);
    }

    public final int getPendingEvent() {
        return pendingEvent;
    }

    public final int getActiveSlot(int index) {
        return activeSlots[index];
    }

    public final int getEventName(int event) {
        // Out-of-range event ids, such as -1, get text 406.
        if (event >= 0 && event < eventNames.length) {
            return eventNames[event];
        }
        return 406;
    }

    public final int getEventCount() {
        return eventNames.length;
    }

    public final void triggerEvent(int event) {
        GameCanvas game = this.game;
        GameScreen screen = game.getScreen();
        boolean changed = false;
        int slot;
        // Triggering clears the event from an active entry, or withdraws it if it is only pending.
        // Either case counts as a change even if the event is not part of the phase.
        if ((slot = findSlot(event)) != -1) {
            changed = true;
            activeSlots[slot] = -1;
        } else if (pendingEvent == event) {
            changed = true;
            pendingEvent = -1;
            pendingTimer = 0;
        }
        int flag = 0;
        switch (event) {
            case 0:
                // Events 0 and 1 set progress bits 4 and 8, and any other event ORs in 0, which
                // changes nothing.
                flag = 4;
                break;
            case 1:
                flag = 8;
                break;
            default:
                break;
        }
        setFlag(flag);
        int total = 0;
        int done = 0;
        int length = eventNames.length;
        int level = currentLevel();
        for (int i = 0; i < length; i++) {
            if ((eventLevels[i] & level) != 0) {
                // Bits are numbered among the phase's matching events only. For example, if events
                // 0, 2 and 5 match, event 5 uses bit 2 (value 4).
                int bit = 1 << total;
                if (event == i && (completedEvents & bit) == 0) {
                    completedEvents |= bit;
                    changed = true;
                }
                if ((completedEvents & bit) != 0) {
                    done++;
                }
                total++;
            }
        }
        // The screen notice and completeEvent are reached only when something changed, so
        // repeating a completed event that is not in a slot stays silent.
        if (changed) {
            game.completeEvent(event);
            screen.showNotice(399, screen.household.getEventName(event));
            if (slot != -1) {
                screen.motiveAnims[slot].setSprite(122, 16);
            }
        }
        // When the phase has no matching events, done and total are both 0, so bit 1 is set as
        // well.
        if (done == total) {
            setFlag(1);
        }
        // Without the expansion, an alert is raised once the number of primary events equals the
        // number of events.
        if (!game.hasExpansion()) {
            if (game.getPrimaryCount() == eventNames.length) {
                screen.alertPending = true;
            }
        }
    }

    public final boolean canStartNewJob() {
        int[] times = this.jobTimes;
        int now = clock;
        int used = 0;
        int free = -1;
        // Frees stamps older than a day and stamps now into the first free entry, counting the
        // entries in use including the new stamp.
        for (int i = 0; i < 10; i++) {
            int time = times[i];
            if (now - time > 1440) {
                times[i] = -1;
                time = -1;
            }
            if (time == -1 && free == -1) {
                free = i;
                times[i] = now;
                time = now;
            }
            if (time != -1) {
                used++;
            }
        }
        // Returns false, firing event 31 and also 39 once 8 or more stamps are in use, when a
        // stamp was taken and fewer than ten are in use. It returns true when all ten already held
        // recent stamps, or when this call filled the tenth.
        if (free != -1 && used < 10) {
            if (used >= 8) {
                triggerEvent(39);
            }
            triggerEvent(31);
            return false;
        }
        return true;
    }

    public final boolean isCompletedAt(int event) {
        // Tests the bit at the event's own number, not at the per-phase position that triggerEvent
        // assigns.
        if ((completedEvents & 1 << event) != 0) {
            return true;
        }
        return false;
    }

    /*##################################### METERS #####################################*/
    public final int getMeterCount() {
        return meterCount;
    }

    public final short getMeterLabel(int index) {
        return meterLabels[index];
    }

    public final short getMinValue(int index) {
        return meterMinValues[index];
    }

    public final short getMaxValue(int index) {
        return meterMaxValues[index];
    }

    public final int getMeter(int index) {
        return meters[index];
    }

    public final void addMeter(int index, int amount) {
        int[] meters = this.meters;
        meters[index] += amount;
        // 6553600 is the 100-unit maximum, and results below 0 are raised to 0.
        meters[index] = MathUtil.clamp(meters[index], 0, 6553600);
    }

    private void addMeterUnlessActive(int index, int amount, int effect) {
        // The change applies only while the given effect is absent from every slot.
        if (indexOfSlot(effect) == -1) {
            addMeter(index, amount);
        }
    }

    public final void setMeterBase(int index, int value) {
        baseMeters[index] = value;
    }

    public final int computeFlags() {
        int flags = 0;
        int[] meters = this.meters;
        short[] meterFlags = this.meterFlags;
        int[] thresholds = this.meterThresholds;
        // Bits from every meter below its threshold are ORed together. For example, if two meters
        // are low with flags 1 and 4, the result is 5.
        for (int i = 0; i < meters.length; i++) {
            if (meters[i] < thresholds[i]) {
                flags |= meterFlags[i];
            }
        }
        return flags;
    }

    /*##################################### EFFECTS #####################################*/
    private void recomputeDominant() {
        // Rebuilds the four trait totals from scratch out of the effects in slots. Each amount is
        // in whole units and is shifted by 16 into the 65536 scale.
        int[] totals = this.traitTotals;
        GameCanvas.fill(totals, 0);
        for (int i = 0; i < 6; i++) {
            short effect;
            if ((effect = effectSlots[i]) != -1) {
                byte[] traits = effectTraits[effect];
                byte[] amounts = effectTraitAmounts[effect];
                int length = traits.length;
                for (int j = 0; j < length; j++) {
                    totals[traits[j]] += amounts[j] << 16;
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            // Only totals 0 and 1 are clamped to ±100 units.
            totals[i] = MathUtil.clamp(totals[i], -6553600, 6553600);
        }
        int best = Integer.MIN_VALUE;
        int worstIndex = -1;
        int worst = Integer.MAX_VALUE;
        // Tracks the largest total and the smallest total, together with the smallest's index,
        // over all four totals.
        for (int i = 0; i < 4; i++) {
            if (totals[i] > best) {
                best = totals[i];
            }
            if (totals[i] < worst) {
                worstIndex = i;
                worst = totals[i];
            }
        }
        int label = 3;
        int value = best;
        // A total below -10 units takes precedence: the labels are 4, 6, 8 or 10 by the smallest's
        // index 0 to 3, or 5, 7, 9 or 11 below -50. For example, totals {20, -15, 5, 0} give label
        // 6.
        if (worst < -655360) {
            if (worst < -3276800) {
                switch (worstIndex) {
                    case 1:
                        label = 7;
                        break;
                    case 2:
                        label = 9;
                        break;
                    case 3:
                        label = 11;
                        break;
                    default:
                        label = 5;
                        break;
                }
            } else {
                switch (worstIndex) {
                    case 1:
                        label = 6;
                        break;
                    case 2:
                        label = 8;
                        break;
                    case 3:
                        label = 10;
                        break;
                    default:
                        label = 4;
                        break;
                }
            }
            value = worst;
        } else if (best > 655360) {
            if (best > 4915200) {
                label = 0;
            } else if (best > 2621440) {
                label = 1;
            } else {
                label = 2;
            }
            value = best;
        }
        dominantIndex = label;
        dominantValue = value;
    }

    private void setEffectSlot(int slot, int effect) {
        // Replaces the effect in a slot, where -1 empties it, restarts the slot's timer and swaps
        // the effect on the player.
        short previous = effectSlots[slot];
        effectSlots[slot] = (short) effect;
        effectTimers[slot] = 0;
        GameScreen screen = game.getScreen();
        Agent player;
        (player = screen.player).removeEffect(previous);
        player.applyEffect(effect);
        byte[][] targetMeters = this.effectTargetMeters;
        int[][] targetAmounts = this.effectTargetAmounts;
        int[] rates = this.meterRates;
        // Gives back the old effect's rate reductions before taking the new one's. This keeps each
        // meter's rate at 65536 minus the amounts of the effects in slots, the same sum readState
        // rebuilds.
        if (previous != -1) {
            for (int j = 0; j < targetMeters[previous].length; j++) {
                rates[targetMeters[previous][j]] += targetAmounts[previous][j];
            }
        }
        if (effect != -1) {
            for (int j = 0; j < targetMeters[effect].length; j++) {
                rates[targetMeters[effect][j]] -= targetAmounts[effect][j];
            }
            // Placing effect 7 releases effect 6, which runs this method again for effect 6's slot
            // before continuing.
            if (effect == 7) {
                releaseEffect(6);
            }
            GameScreen notices = game.getScreen();
            // Effect 2 shows a message screen, and effects 1, 4, 5, 7, 8 and 9 send key codes 10
            // to 15 to the screen.
            if (effect == 2) {
                notices.showMessageScreen(602, 273, 0);
            } else if (effect == 1) {
                notices.onKey((byte) 10);
            } else if (effect == 4) {
                notices.onKey((byte) 11);
            } else if (effect == 5) {
                notices.onKey((byte) 12);
            } else if (effect == 8) {
                notices.onKey((byte) 13);
            } else if (effect == 7) {
                notices.onKey((byte) 14);
            } else if (effect == 9) {
                notices.onKey((byte) 15);
            }
        }
        // The dominant trait is recomputed after every slot change.
        recomputeDominant();
    }

    private void releaseEffect(int effect) {
        byte tracker;
        // Releasing an effect with a tracker restamps that tracked event, so its 4320-minute timer
        // restarts from now.
        if ((tracker = effectTrackers[effect]) != -1) {
            trackedTimes[tracker] = clock;
        }
        int slot;
        if ((slot = GameCanvas.indexOf(effect, effectSlots)) != -1) {
            setEffectSlot(slot, -1);
        }
    }

    private boolean conditionsHold(int effect) {
        byte followUp;
        // A follow-up effect that is already in a slot vetoes this one, which keeps the pair from
        // running together.
        if ((followUp = effectFollowUps[effect]) != -1 && indexOfSlot(followUp) != -1) {
            return false;
        }
        int[] meters = this.meters;
        byte[] ids = effectMeters[effect];
        int[] limits = effectLimits[effect];
        int length;
        // An effect with no meter limits always holds. Otherwise any single limit that is met is
        // enough, and a limit of 0 never passes.
        if ((length = ids.length) == 0) {
            return true;
        }
        for (int j = 0; j < length; j++) {
            byte meter = ids[j];
            int limit = limits[j];
            int value = meters[meter];
            if (limit > 0 && value > limit) {
                return true;
            }
            if (limit < 0 && value < -limit) {
                return true;
            }
        }
        return false;
    }

    public final int indexOfSlot(int effect) {
        short[] slots = this.effectSlots;
        for (int i = 0; i < 6; i++) {
            if (slots[i] == effect) {
                return i;
            }
        }
        return -1;
    }

    public final int getEffectAt(int index) {
        return effectSlots[index];
    }

    public final int getPriority(int effect) {
        return effectPriorities[effect];
    }

    public final int getEffectType(int effect) {
        return effectTypes[effect];
    }

    public final short getTraitName(int trait) {
        return traitNames[trait];
    }

    public final int getDominantLabel() {
        return dominantLabels[dominantIndex];
    }

    public final int getDominantValue() {
        return dominantValue;
    }

    /*##################################### CHARACTERS #####################################*/
    public final void setFocus(int focusSlot) {
        this.focusSlot = focusSlot;
        focusTicks = 0;
    }

    public final int getFocus() {
        return focusSlot;
    }

    public final boolean isFocusActive() {
        if (focusTicks < 10000) {
            return true;
        }
        return false;
    }

    private boolean tryDefault(int slot) {
        // A character who has not been met moves to state 1, or to state 2 if rating 0 is
        // negative. The move runs through transitionSlot, which fires event 6.
        if (states[slot] == 0) {
            int next = 1;
            if (ratings[slot][0] < 0) {
                next = 2;
            }
            transitionSlot(slot, next);
            return true;
        }
        return false;
    }

    public final void adjustRating(int slot, int first, int second) {
        int[] rating;
        // Gains are in whole units and are shifted into the 65536 scale. For example, rating 0 at
        // 28 units plus 5 is clamped to 30, and rating 1 at -3 plus -4 is clamped to -5.
        int firstValue = (rating = ratings[slot])[0] + (first << 16);
        int secondValue = rating[1] + (second << 16);
        rating[0] = MathUtil.clamp(firstValue, -1966080, 1966080);
        rating[1] = MathUtil.clamp(secondValue, -327680, 1966080);
    }

    private boolean tryTransition(int slot) {
        byte state = states[slot];
        int[] rating = ratings[slot];
        byte[] targets = transitionTargets[state];
        byte[] ratingIds = transitionRatings[state];
        short[] requirements = transitionRequirements[state];
        int length = targets.length;
        for (int i = 0; i < length; i++) {
            boolean pass = true;
            byte ratingId = ratingIds[i];
            short required = requirements[i];
            int value = rating[ratingId];
            // A negative requirement needs the rating at or below it, and any other requirement
            // needs the rating at or above it. For example, -10 passes at -12, and 10 passes at 10
            // or more.
            boolean below = required < 0;
            int threshold = required << 16;
            if (below && value > threshold || !below && value < threshold) {
                pass = false;
            }
            if (pass) {
                byte next;
                // A move to state 1 is redirected to state 2 while rating 0 is negative, the same
                // rule tryDefault uses.
                if ((next = targets[i]) == 1 && rating[0] < 0) {
                    next = 2;
                }
                transitionSlot(slot, next);
                return true;
            }
        }
        return false;
    }

    private void transitionSlot(int slot, int next) {
        byte[] states = this.states;
        byte previous = states[slot];
        states[slot] = (byte) next;
        // Ratings restart at 0 on every state change, so progress toward the next transition
        // begins again.
        GameCanvas.fill(ratings[slot], 0);
        // Events fire on entering a type flag that the previous state lacked: 0x10 fires 7, 8
        // fires 9 and 4 fires 8. Leaving state 0 fires 6.
        if (previous == 0) {
            triggerEvent(6);
        }
        if ((typeFlags[previous] & 0x10) == 0 && (typeFlags[next] & 0x10) != 0) {
            triggerEvent(7);
        }
        if ((typeFlags[previous] & 8) == 0 && (typeFlags[next] & 8) != 0) {
            triggerEvent(9);
        }
        if ((typeFlags[previous] & 4) == 0 && (typeFlags[next] & 4) != 0) {
            triggerEvent(8);
        }
        // Event 28 fires once no character from slot 1 on is still at state 0.
        if (GameCanvas.indexOf(0, states, 1) == -1) {
            triggerEvent(28);
        }
        int count = 0;
        boolean allFirst = true;
        boolean allSecond = true;
        // Events 41 and 42 fire when every character from slot 1 on has type flag 1 or type flag
        // 2, and event 38 fires when at least three have type flag 4.
        for (int i = 1; i < states.length; i++) {
            byte state = states[i];
            allFirst = allFirst && (typeFlags[state] & 1) != 0;
            allSecond = allSecond && (typeFlags[state] & 2) != 0;
            if ((typeFlags[state] & 4) != 0) {
                count++;
            }
        }
        if (allFirst) {
            triggerEvent(41);
        }
        if (allSecond) {
            triggerEvent(42);
        }
        if (count >= 3) {
            triggerEvent(38);
        }
        // Every new state except 12 announces itself with its title and message.
        if (next != 12) {
            short title = stateTitles[next];
            short name = characterNames[slot];
            game.formatText(-11, title, name);
            game.getScreen().showMessageScreen(-11, stateMessages[next], 0);
        }
    }

    public static int effectFor(int index) {
        return effectIds[index & 0xf];
    }

    /**
     * Writes three results: result[0] holds flag bits, result[1] the effect id or -1, and
     * result[2] the recovery value or -1. from == 0 means the household acts on character to, to
     * == 0 means a character acts on the household, and anything else is between two characters.
     */
    public final void resolveReaction(int[] result, int from, int to, int option) {
        GameScreen screen = game.getScreen();
        int flags = 0;
        short effect = -1;
        short recovery = -1;
        boolean changed = false;
        int optionMask = optionFlags[option];
        // When a character reaches the household, option 9 gives effect 6 and any other option
        // gives effect 5, unless option bit 0x80000 is set. Both sides gain flag bit 1, and the
        // acting character is met if it was not yet.
        if (to == 0) {
            if ((optionMask & 0x80000) == 0) {
                if (option == 9) {
                    flags = 35;
                    effect = 6;
                } else {
                    flags = 19;
                    effect = 5;
                }
            }
            addFlagBit(from, 1);
            addFlagBit(0, 1);
            tryDefault(from);
        } else if (from != 0) {
            if ((optionMask & 0x80000) == 0) {
                flags = 20;
                effect = 5;
            }
        } else {
            int variant;
            if ((variant = findVariant(to, option)) == -1) {
                if ((optionMask & 0x200000) != 0) {
                    effect = -1;
                } else {
                    effect = -1;
                }
            } else {
                boolean completed = false;
                byte trait;
                if ((trait = variantTraits[option][variant]) != -1) {
                    completed = advanceTraitCount(to, trait);
                }
                // The history is shifted before the new option goes in at index 0. findVariant was
                // called before this, so its repeat count saw only earlier choices.
                short[] history = optionHistory[to];
                for (int i = 9; i > 0; i--) {
                    history[i] = history[i - 1];
                }
                history[0] = (short) option;
                // Options with bit 0x10 clear flag bit 1 on the character. Others set it on the
                // character and on the household, which changes which options collectActions lists
                // next.
                if ((optionMask & 0x10) != 0) {
                    clearFlagBit(to, 1);
                } else {
                    addFlagBit(to, 1);
                    addFlagBit(0, 1);
                }
                effect = variantEffects[option][variant];
                boolean apply = true;
                Agent agent = screen.findAgent(to);
                // An option with no effect changes nothing toward a hostile agent.
                if (effect == -1 && agent != null && agent.isBoarded()) {
                    apply = false;
                }
                int gain = 0;
                if (apply) {
                    byte ratingGain = variantRatingGains[option][variant];
                    byte standingGain = variantStandingGains[option][variant];
                    adjustRating(to, ratingGain, standingGain);
                    // The combined gain sets the reaction level below, and any positive standing
                    // gain adds flag 0x40.
                    gain = ratingGain + standingGain;
                    if (standingGain > 0) {
                        flags = 64;
                    }
                    int before = dominantDisposition(to);
                    byte favored = variantDispositionTargets[option][variant];
                    byte favoredGain = variantDispositionGains[option][variant];
                    int[] values = dispositions[to];
                    // The favored disposition gains its amount, capped at 200 units, and every
                    // other disposition loses 10 units, floored at 0. A favored id of -1 makes all
                    // of them lose.
                    for (int i = 0; i < values.length; i++) {
                        if (i == favored) {
                            values[favored] += favoredGain << 16;
                            if (values[favored] > 13107200) {
                                values[favored] = 13107200;
                            }
                        } else {
                            values[i] -= 655360;
                            if (values[i] < 0) {
                                values[i] = 0;
                            }
                        }
                    }
                    int after;
                    // A dominant disposition that changes is announced, unless a trait just
                    // reached 3 in this call and showed its own notice. Becoming disposition 1, 2
                    // or 8 also fires events and sets flag bits.
                    if ((after = dominantDisposition(to)) != before && !completed) {
                        short name = dispositionNames[after];
                        short character = characterNames[to];
                        game.formatText(-12, name, character);
                        screen.showNotice(-12, -1);
                        if (after == 1 || after == 2 || after == 8) {
                            triggerEvent(11);
                            addFlagBit(to, 16384);
                        }
                        if (after == 2) {
                            triggerEvent(12);
                            addFlagBit(to, 64);
                        }
                        if (after == 1) {
                            triggerEvent(13);
                            addFlagBit(to, 128);
                        }
                    }
                }
                short variantFlag;
                // Variant flag 8 runs the special handling of options 41 to 45. Option 41 moves
                // the character to state 14, 42 and 43 set and clear flag bit 2, 44 offers the
                // next job step and 45 shows the job result.
                if (((variantFlag = variantFlags[option][variant]) & 8) != 0) {
                    GameScreen notices = game.getScreen();
                    int newState = -1;
                    if (option == 41) {
                        newState = 14;
                    } else if (option == 42) {
                        addFlagBit(to, 2);
                        notices.showMessageScreen(581, 580, 0);
                    } else if (option == 43) {
                        clearFlagBit(to, 2);
                        notices.showMessageScreen(582, 577, 0);
                    } else if (option == 44) {
                        if ((variantFlag & 0x80) != 0) {
                            notices.showMessageScreen(462, characterNames[to], 0);
                        } else {
                            byte id = currentIds[0];
                            byte step;
                            if ((step = currentIndices[0]) < stepMasks[id].length - 1) {
                                notices.selectJob(id, step + 1);
                            }
                        }
                    } else if (option == 45) {
                        notices.showJobResult();
                    }
                    boolean transitioned;
                    if (newState != -1) {
                        transitionSlot(to, 14);
                        transitioned = true;
                    } else {
                        transitioned = false;
                    }
                    if (transitioned) {
                        changed = true;
                    }
                } else if (option == 44) {
                    byte id = currentIds[0];
                    byte step;
                    if ((step = currentIndices[0]) < stepMasks[id].length - 1) {
                        screen.showJobInfo(id, step + 1);
                    }
                }
                // A passing transition counts as a change. Otherwise a character not yet met is
                // met, unless option bit 0x200000 is set. A change reports the new state's
                // recovery value.
                if (tryTransition(to)) {
                    changed = true;
                } else if ((optionMask & 0x200000) == 0 && tryDefault(to)) {
                    changed = true;
                }
                if (changed) {
                    recovery = stateRecoveries[states[to]];
                }
                int level;
                // The level is the gain plus 3, clamped to 0 to 6, or a fixed 3 when a recovery is
                // reported. Levels below 3 add 0x20 and the rest add 0x10. For example, a gain of
                // -2 gives 1 | 0x20 = 33.
                if (recovery != -1) {
                    level = flags | 3;
                } else {
                    level = flags | MathUtil.clamp(gain + 3, 0, 6);
                }
                if (level < 3) {
                    flags = level | 0x20;
                } else {
                    flags = level | 0x10;
                }
            }
        }
        // Any effect raises meter 4 by 20 units and focuses the character involved with the
        // household, if there is one.
        if (effect != -1) {
            int character = -1;
            if (from == 0) {
                character = to;
            } else if (to == 0) {
                character = from;
            }
            if (character != -1) {
                addMeter(4, 1310720);
                setFocus(character);
            }
        }
        result[0] = flags;
        result[1] = effect;
        result[2] = recovery;
    }

    public final int getStateMessage(int state) {
        return stateMessages[state];
    }

    public final int getTypeFlags(int state) {
        return typeFlags[state];
    }

    public final int getState(int slot) {
        return states[slot];
    }

    public final void collectOptions(int slot, int[] options) {
        byte state = states[slot];
        int[] rating = ratings[slot];
        byte[] targets = transitionTargets[state];
        byte[] ratingIds = transitionRatings[state];
        short[] requirements = transitionRequirements[state];
        int count = 0;
        int length = targets.length;
        for (int i = 0; i < length; i++) {
            byte ratingId = ratingIds[i];
            short required = requirements[i];
            // Only transitions whose rating already has the same sign as the requirement are
            // reported, as pairs of target state and MathUtil.div of the rating by the
            // requirement. The caller's array needs room for two entries per transition plus the
            // -1 terminator.
            int value = rating[ratingId] >> 16;
            if (required > 0 && value > 0 || required < 0 && value < 0) {
                options[count] = targets[i];
                options[count + 1] = MathUtil.div(value << 16, required << 16);
                count += 2;
            }
        }
        options[count] = -1;
    }

    public final boolean isRestricted() {
        // Restricted while the screen is not idle, while any character in the current mode's group
        // has a state with type flag 0x20, or whenever the mode is 0.
        if (!game.getScreen().isIdle()) {
            return true;
        }
        int group = game.getGridModel().getMode();
        int count = characterCount;
        for (int i = 1; i < count; i++) {
            if (getCharacterGroup(i) == group) {
                byte state = states[i];
                if ((typeFlags[state] & 0x20) != 0) {
                    return true;
                }
            }
        }
        if (group == 0) {
            return true;
        }
        return false;
    }

    public final void markGroup(int group, int flag) {
        // Marks every character of the group, then checks whether all characters with a nonzero
        // group carry the mark.
        for (int i = 1; i < characterCount; i++) {
            if (characterGroups[i] == group) {
                characterFlagBits[i] |= flag;
            }
        }
        boolean all = true;
        int distinct = 0;
        for (int i = characterCount - 1; i >= 1; i--) {
            int characterGroup;
            if ((characterGroup = getCharacterGroup(i)) != 0) {
                boolean marked = (characterFlagBits[i] & flag) != 0;
                all = all && marked;
                // Counts each group once, at its highest-numbered character, when that character
                // is marked.
                if (marked && GameCanvas.indexOf(characterGroup, characterGroups, i + 1) == -1) {
                    distinct++;
                }
            }
        }
        if (all) {
            // Event 34 fires when every character with a group has mark 4, and event 35 when every
            // one has mark 8.
            switch (flag) {
                case 4:
                    triggerEvent(34);
                    break;
                case 8:
                    triggerEvent(35);
                    break;
                default:
                    break;
            }
        }
        // For the paired marks 512 and 1024, event 30 fires when the groups marked with either
        // mark total at least three. The other mark counts as -1 when every character already
        // carries it. Choosing event 30 in tick clears both marks again.
        if (flag == 512 || flag == 1024) {
            if (distinct == -1) {
                triggerEvent(30);
                return;
            }
            int other = flag == 512 ? 1024 : 512;
            boolean allOther = true;
            int distinctOther = 0;
            for (int i = characterCount - 1; i >= 1; i--) {
                int characterGroup;
                if ((characterGroup = getCharacterGroup(i)) != 0) {
                    boolean marked = (characterFlagBits[i] & other) != 0;
                    allOther = allOther && marked;
                    if (marked && GameCanvas.indexOf(characterGroup, characterGroups, i + 1) == -1) {
                        distinctOther++;
                    }
                }
            }
            if (distinct + (allOther ? -1 : distinctOther) >= 3) {
                triggerEvent(30);
            }
        }
    }

    public final void addFlagBit(int slot, int flag) {
        characterFlagBits[slot] |= flag;
        // Counts the characters from slot 0 on that now carry the flag. Five with 64 fire event
        // 43, five with 128 fire event 36, and three or more with 256 fire event 37.
        int total = GameCanvas.countMaskedFrom(flag, characterFlagBits, 0);
        switch (flag) {
            case 32:
                if (total >= 4) {
                    return;
                }
                break;
            case 64:
                if (total >= 5) {
                    triggerEvent(43);
                    return;
                }
                break;
            case 128:
                if (total >= 5) {
                    triggerEvent(36);
                    return;
                }
                break;
            case 256:
                if (total >= 3) {
                    triggerEvent(37);
                }
                break;
            default:
                break;
        }
    }

    private void clearFlagBit(int slot, int flag) {
        characterFlagBits[slot] &= ~flag;
    }

    public final boolean hasFlagBit(int slot, int flag) {
        if ((characterFlagBits[slot] & flag) != 0) {
            return true;
        }
        return false;
    }

    public final int countKnownCharacters() {
        // Paired with getKnownCharacter, which addresses the positions whose state is not 0.
        return states.length - GameCanvas.count(0, states);
    }

    public final int getKnownCharacter(int index) {
        return GameCanvas.indexOfNth(index, states, 0);
    }

    /*##################################### OPTIONS #####################################*/
    public final int getOptionTimeout(int option) {
        return optionTimeouts[option];
    }

    public final int getOptionName(int option) {
        return optionNames[option];
    }

    public final int getActionFlags(int option) {
        return optionFlags[option];
    }

    public final int getOptionDataLength(int option) {
        return optionData[option].length;
    }

    public final int getOptionData(int option, int index) {
        return optionData[option][index];
    }

    public final void collectActions(Actor actor, short[] names, short[] ids) {
        // Actors with flag 16384 are treated as characters and get options with mask bit 1. Any
        // other actor gets the option list of its grid kind.
        if (actor.hasFlag(16384)) {
            Agent agent = (Agent) actor;
            int count = this.optionCount;
            short[] optionNames = this.optionNames;
            int[] optionFlags = this.optionFlags;
            int character = agent.getTargetId();
            boolean hostile = agent.isBoarded();
            setFocus(character);
            short name = characterNames[character];
            GameCanvas.resetList(names, name);
            GameCanvas.resetList(ids, name);
            for (int i = 0; i < count; i++) {
                // Bit 1 means an option for characters. Bit 4 limits it to hostile agents, and
                // without bit 4 it is for friendly agents only. Name 24 is the grouping marker and
                // is never listed.
                if ((optionFlags[i] & 1) != 0 && ((optionFlags[i] & 4) != 0 || !hostile) && ((optionFlags[i] & 4) == 0 || hostile) && optionNames[i] != 24) {
                    boolean available = true;
                    int mask;
                    // Mask bit 8 needs flag bit 1 to be clear on the character, and bit 0x10 needs
                    // it set.
                    if (((mask = optionFlags[i]) & 8) != 0) {
                        available = !hasFlagBit(character, 1);
                    } else if ((mask & 0x10) != 0) {
                        available = hasFlagBit(character, 1);
                    }
                    if (available) {
                        // An option is listed only if findVariant finds a variant for this
                        // character.
                        available = findVariant(character, i) != -1;
                    }
                    if (available) {
                        byte job = currentIds[0];
                        // Bit 0x4000 needs the character to be the one tied to the household's
                        // job, and bit 0x8000 needs the character to hold that same job. Both fail
                        // when the household has no job.
                        if ((mask & 0x4000) != 0) {
                            if (job != -1) {
                                available = jobCharacters[job] == character;
                            } else {
                                available = false;
                            }
                        }
                        if (available && (mask & 0x8000) != 0) {
                            if (job != -1) {
                                available = getCurrentId(character) == job;
                            } else {
                                available = false;
                            }
                        }
                    }
                    if (available) {
                        int group = game.getGridModel().getMode();
                        int characterGroup = getCharacterGroup(character);
                        // Both group bits together need flag bit 2. Bit 0x10000 alone needs mode 0
                        // and a character with a group, and bit 0x20000 alone needs a nonzero mode
                        // equal to the character's group.
                        if ((mask & 0x30000) == 196608) {
                            available = hasFlagBit(character, 2);
                        } else if ((mask & 0x10000) != 0) {
                            available = group == 0 && characterGroup != 0;
                        } else if ((mask & 0x20000) != 0) {
                            available = group != 0 && characterGroup == group;
                        }
                    }
                    if (available) {
                        switch (i) {
                            case 40: {
                                Agent player = game.getScreen().player;
                                // Option 40 needs a Manhattan distance above 2097152, which is 32
                                // units at 65536, between the agent and the player.
                                available = Math.abs(agent.getPositionX() - player.getPositionX()) + Math.abs(agent.getPositionY() - player.getPositionY()) > 2097152;
                                break;
                            }
                            case 42:
                                // Option 42 needs no character to hold flag bit 2, and option 43
                                // needs the character to be out of state 12.
                                available = GameCanvas.indexOfMasked(2, characterFlagBits) == -1;
                                break;
                            case 43:
                                available = states[character] != 12;
                                break;
                            default:
                                break;
                        }
                    }
                    if (available) {
                        GameCanvas.appendCode(names, optionNames[i]);
                        GameCanvas.appendCode(ids, i);
                    }
                }
            }
            return;
        }
        GameScreen screen = game.getScreen();
        Agent player = screen.player;
        short[] optionNames = this.optionNames;
        int[] optionFlags = this.optionFlags;
        int name = actor.getLabelId();
        GameCanvas.resetList(names, name);
        GameCanvas.resetList(ids, name);
        int kind = actor.getKind();
        Bounds bounds;
        short[] options = (bounds = game.getGridModel()).getActionOptions(kind);
        int kindFlags = bounds.getTileFlags(kind);
        int length = options.length;
        // Kind flags 0x2000000 and 0x4000000 put options 55 and 54 first when the actor has extra
        // flag 256 or 512. Mask bits 0x200 and 0x400 then hide the options meant for when those
        // extra flags are absent.
        if ((kindFlags & 0x2000000) != 0 && actor.hasExtraFlag(256)) {
            GameCanvas.appendCode(names, optionNames[55]);
            GameCanvas.appendCode(ids, 55);
        }
        if ((kindFlags & 0x4000000) != 0 && actor.hasExtraFlag(512)) {
            GameCanvas.appendCode(names, optionNames[54]);
            GameCanvas.appendCode(ids, 54);
        }
        for (int i = 0; i < length; i++) {
            short option = options[i];
            int mask;
            // Object options need mask bit 1 clear. The remaining bits and option numbers gate
            // them on the actor's extra flags and modes, the grid mode, the household's job
            // status, the player's sub-state and the cell the player stands on.
            if (((mask = optionFlags[option]) & 1) == 0 && ((mask & 0x20) == 0 || actor.hasExtraFlag(64)) && ((mask & 0x40) == 0 || !actor.hasExtraFlag(64))
                    && ((mask & 0x80) == 0 || actor.isModeOne()) && ((mask & 0x100) == 0 || actor.isModeIdle())
                    && ((mask & 0x200) == 0 || !actor.hasExtraFlag(256)) && ((mask & 0x400) == 0 || !actor.hasExtraFlag(512))
                    && (option != 81 || isBlocked(actor) || (getSlotStatus(0) & 3) != 0) && ((mask & 0x20000) == 0 || bounds.getMode() == 0)
                    && ((mask & 0x10000) == 0 || bounds.getMode() != 0) && (option != 65 || player.getSubState() != 1)
                    && (option != 74 || hasFlagBit(0, 1) || bounds.getMode() == 0) && (option != 77 || !hasFlagBit(0, 1) && bounds.getMode() != 0)
                    && (option != 76 || (bounds.getCell(Bounds.toTileX(player.getPositionX()), Bounds.toTileY(player.getPositionY())) & 0x10) == 0)) {
                GameCanvas.appendCode(names, optionNames[option]);
                GameCanvas.appendCode(ids, option);
            }
        }
        // Kind flag 0x1000 appends option 51 at the end.
        if ((kindFlags & 0x1000) != 0) {
            GameCanvas.appendCode(names, optionNames[51]);
            GameCanvas.appendCode(ids, 51);
        }
        // A list with no entries gets the fallback text 181 with id -4.
        if (names[0] == 0) {
            GameCanvas.appendCode(names, 181);
            GameCanvas.appendCode(ids, -4);
        }
    }

    // options that share a group with another listed option are folded into one group entry
    public final void collectGroupedOptions(short[] names, short[] ids, short[] source) {
        // The source list keeps its entry count at index 0, a name at index 1 and its entries from
        // index 5. The grouped list uses 24 as its id header.
        GameCanvas.resetList(names, source[1]);
        GameCanvas.resetList(ids, 24);
        short[] optionNames = this.optionNames;
        short[] optionGroups = this.optionGroups;
        short count = source[0];
        for (int i = 0; i < count; i++) {
            short option = source[i + 5];
            short group;
            if ((group = optionGroups[option]) != 24) {
                int members = 0;
                for (int j = 0; j < count; j++) {
                    if (optionGroups[source[j + 5]] == group) {
                        members++;
                    }
                }
                // A group with two or more listed members shows once, as the group id with -2 as
                // its id. For example, options A and B in group 7 plus option C in group 24 give
                // the entries "group 7" and C.
                if (members >= 2) {
                    if (!GameCanvas.listContains(names, group)) {
                        GameCanvas.appendCode(names, group);
                        GameCanvas.appendCode(ids, -2);
                    }
                    continue;
                }
            }
            GameCanvas.appendCode(names, optionNames[option]);
            GameCanvas.appendCode(ids, option);
        }
    }

    public final void collectGroupActions(short[] names, short[] ids, short[] source, int group) {
        // Lists only the source options whose group equals the given one, in source order.
        GameCanvas.resetList(names, group);
        GameCanvas.resetList(ids, group);
        short[] optionNames = this.optionNames;
        short[] optionGroups = this.optionGroups;
        short count = source[0];
        for (int i = 0; i < count; i++) {
            short option = source[i + 5];
            if (optionGroups[option] == group) {
                GameCanvas.appendCode(names, optionNames[option]);
                GameCanvas.appendCode(ids, option);
            }
        }
    }

    public final void collectTargets(short[] names, short[] ids, int option) {
        short name = optionNames[option];
        GameCanvas.resetList(names, name);
        GameCanvas.resetList(ids, name);
        // Offers the characters already met whose group differs from the current mode, each id
        // entry repeating the option.
        int group = game.getGridModel().getMode();
        for (int i = 1; i < characterCount; i++) {
            if (states[i] != 0 && getCharacterGroup(i) != group) {
                GameCanvas.appendCode(names, characterNames[i]);
                GameCanvas.appendCode(ids, option);
            }
        }
    }

    private int dominantDisposition(int slot) {
        int[] values;
        int length = (values = dispositions[slot]).length;
        // The largest strictly positive disposition wins, and on a tie the lower index wins. When
        // all are 0 the result is disposition 3.
        int best = 3;
        int max = 0;
        for (int i = 0; i < length; i++) {
            if (values[i] > max) {
                max = values[i];
                best = i;
            }
        }
        return best;
    }

    private int findVariant(int slot, int option) {
        int disposition = dominantDisposition(slot);
        byte state = states[slot];
        int stateBit;
        // Maps the character's state to the bit used in the variants' state masks. States 0 and
        // any above 14 use bit 2.
        switch (state) {
            case 1:
                stateBit = 4;
                break;
            case 2:
                stateBit = 32;
                break;
            case 3:
                stateBit = 1024;
                break;
            case 4:
                stateBit = 2048;
                break;
            case 5:
                stateBit = 8;
                break;
            case 6:
                stateBit = 64;
                break;
            case 7:
                stateBit = 128;
                break;
            case 8:
                stateBit = 16;
                break;
            case 9:
                stateBit = 256;
                break;
            case 10:
                stateBit = 512;
                break;
            case 11:
                stateBit = 4096;
                break;
            case 12:
                stateBit = 8192;
                break;
            case 13:
                stateBit = 16384;
                break;
            case 14:
                stateBit = 32768;
                break;
            default:
                stateBit = 2;
                break;
        }
        byte[] requiredDispositions = variantDispositions[option];
        byte[] traits = variantTraits[option];
        int[] stateMasks = variantStateMasks[option];
        short[] flags = variantFlags[option];
        // Variants are scanned from last to first, so a later variant wins over an earlier one
        // when both fit.
        for (int i = requiredDispositions.length - 1; i >= 0; i--) {
            byte required;
            byte trait;
            int mask;
            // A variant fits when its disposition is -1 or dominant, its trait is -1 or in the
            // character's queue, and its state mask is 0 or contains the state bit.
            if (((required = requiredDispositions[i]) == -1 || required == disposition) && ((trait = traits[i]) == -1 || indexOfTrait(slot, trait) != -1)
                    && ((mask = stateMasks[i]) == 0 || (mask & stateBit) != 0)) {
                short flag;
                if (((flag = flags[i]) & 7) != 0) {
                    // the option must have been chosen often enough lately
                    int needed = 3;
                    int span = 6;
                    // Flag 1 needs 2 repeats within the last 4 options, flag 4 needs 6 within the
                    // last 10, and otherwise 3 within the last 6 are needed.
                    if ((flag & 1) != 0) {
                        needed = 2;
                        span = 4;
                    } else if ((flag & 4) != 0) {
                        needed = 6;
                        span = 10;
                    }
                    short[] history = optionHistory[slot];
                    int seen = 0;
                    boolean repeated = false;
                    for (int j = 0; j < span; j++) {
                        if (history[j] == option && ++seen >= needed) {
                            repeated = true;
                            break;
                        }
                    }
                    if (!repeated) {
                        continue;
                    }
                }
                byte id;
                byte step;
                // Flag 0x20 or 0x40 also needs effect 1 or effect 4 to hold its conditions. Option
                // 44 with flag 8 but not flag 0x80 also needs a next job step that the household
                // can perform.
                if (((flag & 0x60) == 0 || ((flag & 0x40) != 0 ? conditionsHold(4) : conditionsHold(1))) && (option != 44 || (flag & 8) == 0
                        || (flag & 0x80) != 0
                        || (id = currentIds[0]) != -1 && (step = currentIndices[0]) < stepTitles[id].length - 1 && canPerform(id, step + 1))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final boolean tryInteraction(int from, int to, int option) {
        if (from == 0) {
            int variant = findVariant(to, option);
            // Only a household interaction is checked: it fails when the chosen variant has flag
            // 0x80.
            if ((variantFlags[option][variant] & 0x80) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final int getCharacterCount() {
        return characterCount;
    }

    public final int getCharacterName(int slot) {
        return characterNames[slot];
    }

    public final int getCharacterInfo(int slot) {
        return characterInfo[slot];
    }

    public final int getCharacterType(int slot) {
        return characterTypes[slot];
    }

    public final int getCounter(int slot, int index) {
        return counters[slot][index];
    }

    public final int getCharacterGroup(int slot) {
        // A character with flag bit 2 counts as group 0, which options with mask bit 0x10000 and
        // markGroup test for.
        if (hasFlagBit(slot, 2)) {
            return 0;
        }
        return characterGroups[slot];
    }

    public final int getCurrentId(int slot) {
        // With the expansion, slot 10 reports job 4, and getCurrentIndex reports that job's last
        // step.
        if (slot == 10 && game.hasExpansion()) {
            return 4;
        }
        return currentIds[slot];
    }

    public final int getCurrentIndex(int slot) {
        if (slot == 10 && game.hasExpansion()) {
            return stepTitles[4].length - 1;
        }
        return currentIndices[slot];
    }

    public final int getExtraCount() {
        return extraCount;
    }

    public final byte[] getExtraData(int index) {
        return extraData[index];
    }

    public final void setCounterAt(int index, int value) {
        counters[0][index] = (byte) value;
    }

    public final boolean isFlagged(int slot) {
        if ((characterFlags[slot] & 1) != 0) {
            return true;
        }
        return false;
    }

    public final int indexOfTrait(int slot, int trait) {
        // The position of the trait in the character's queue, which is also the index into
        // traitCounts.
        return GameCanvas.indexOf(trait, queues[slot]);
    }

    public final boolean isReady(int slot, int trait) {
        int index;
        if ((index = indexOfTrait(slot, trait)) != -1) {
            if (traitCounts[slot][index] >= 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean advanceTraitCount(int slot, int trait) {
        byte[] values = traitCounts[slot];
        int index = indexOfTrait(slot, trait);
        // The count rises to 3 at most. Reaching 3 shows a notice and returns true that once, and
        // later calls return false.
        if (values[index] < 3) {
            values[index]++;
            if (values[index] == 3) {
                short name = characterNames[slot];
                short traitName = traitNames[trait];
                game.formatText(-12, 284, name, traitName);
                game.getScreen().showNotice(-12, -1);
                return true;
            }
        }
        return false;
    }

    public final int getQueueLength(int slot) {
        return queues[slot].length;
    }

    public final int getQueueValue(int slot, int index) {
        return queues[slot][index];
    }

    public final int countHouseholdTraits() {
        byte[] queue;
        // The household's queue length minus its -1 entries, which is the number of traits it
        // holds.
        return (queue = queues[0]).length - GameCanvas.count(-1, queue);
    }

    public final void enqueue(int trait) {
        // A trait already queued is left alone. Its replacement is removed first, and the new
        // trait goes into the first -1 entry, or is dropped when the queue has none.
        if (indexOfTrait(0, trait) == -1) {
            short replaced;
            if ((replaced = traitReplacements[trait]) != -1) {
                dequeue(replaced);
            }
            int index;
            if ((index = indexOfTrait(0, -1)) != -1) {
                queues[0][index] = (byte) trait;
            }
        }
    }

    public final void dequeue(int trait) {
        int index;
        if ((index = indexOfTrait(0, trait)) != -1) {
            queues[0][index] = -1;
        }
    }

    public final int indexOfCharacter(int name) {
        // Searches character names from slot 1, so the household at slot 0 is never found.
        return GameCanvas.indexOf(name, characterNames, 1);
    }

    public final boolean isRemovable(int slot) {
        byte state;
        // Removable when the state is not 2, 3 or 4, the character is outside its resting window,
        // and its status has bit 8.
        if ((state = states[slot]) != 2 && state != 3 && state != 4 && (getSlotStatus(slot) & 0x10) == 0 && (getSlotStatus(slot) & 8) != 0) {
            return true;
        }
        return false;
    }

    /*##################################### ENGINE #####################################*/
    public final void tick(int elapsed) {
        tickTime(elapsed);
        tickCounter += elapsed;
        // Every 1440000 ms of ticks, the job rotation is re-rolled. init's value of 1440000 makes
        // the first tick with any elapsed time re-roll it.
        if (tickCounter > 1440000) {
            tickCounter = 0;
            int length = jobNames.length;
            if (!game.hasExpansion()) {
                length--;
            }
            rotation = (byte) game.randomInt(0, length - 1);
        }
        effects: {
            if (!isPaused()) {
                meterTimer += elapsed;
                // Every 500 ms each meter changes by (MathUtil.mul(rate, target) + base) / 2,
                // since + binds tighter than the shift.
                if (meterTimer > 500) {
                    meterTimer -= 500;
                    int[] targets = this.targetMeters;
                    int[] rates = this.meterRates;
                    int[] bases = this.baseMeters;
                    for (int i = 0; i < meterCount; i++) {
                        addMeter(i, MathUtil.mul(rates[i], targets[i]) + bases[i] >> 1);
                    }
                }
                GameCanvas game = this.game;
                short[] slots = this.effectSlots;
                int[] timers = this.effectTimers;
                byte[] types = this.effectTypes;
                int[] durations = this.effectDurations;
                byte[] followUps = this.effectFollowUps;
                for (int i = 0; i < 6; i++) {
                    short effect;
                    if ((effect = slots[i]) != -1) {
                        // Effects without type bit 2 leave as soon as their conditions fail.
                        if ((types[effect] & 2) == 0 && !conditionsHold(effect)) {
                            releaseEffect(effect);
                        } else {
                            int duration = durations[effect] * 1000;
                            timers[i] += elapsed;
                            // The timer is held at the duration. An expired effect without a
                            // follow-up is checked every tick and released once its conditions
                            // fail, and effects 2, 5 and 8 act on expiry.
                            if (timers[i] > duration) {
                                timers[i] = duration;
                                if (followUps[effect] != -1) {
                                    setEffectSlot(i, followUps[effect]);
                                } else if (!conditionsHold(effect)) {
                                    releaseEffect(effect);
                                } else {
                                    switch (effect) {
                                        case 2: {
                                            game.formatText(-11, 603, game.getPlayerName());
                                            GameScreen screen = game.getScreen();
                                            screen.pendingMessage = -11;
                                            screen.setState(15);
                                            pauseTimer = 2500;
                                            // The labelled break skips the rest of the slots and
                                            // the start of new effects for this tick.
                                            break effects;
                                        }
                                        case 5: {
                                            pauseTimer = 2500;
                                            setEffectSlot(i, 4);
                                            break effects;
                                        }
                                        case 8: {
                                            addMeter(2, 3276800);
                                            releaseEffect(effect);
                                            GameScreen screen;
                                            if (!(screen = game.getScreen()).isBusy()) {
                                                Agent player;
                                                if (!(player = screen.player).canStartAction()) {
                                                    player.flushState();
                                                }
                                                player.startAction(4, null);
                                            }
                                            pauseTimer = 2500;
                                            break effects;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                int count = effectCount;
                // At most one new effect starts per tick: the first one without type bit 8 whose
                // conditions hold and which is not yet in a slot. It pauses its tracked event and
                // takes the first free slot.
                for (int i = 0; i < count; i++) {
                    if ((types[i] & 8) == 0 && conditionsHold(i) && indexOfSlot(i) == -1) {
                        byte tracker;
                        if ((tracker = effectTrackers[i]) != -1) {
                            trackedTimes[tracker] = -1;
                        }
                        setEffectSlot(GameCanvas.indexOf(-1, effectSlots), i);
                        pauseTimer = 2500;
                        break;
                    }
                }
            }
        }
        if (!isPaused()) {
            // Focus lapses after 10000 units of the screen's frame delta.
            if (focusTicks < 10000) {
                focusTicks += game.getScreen().frameDelta;
                if (focusTicks >= 10000) {
                    focusSlot = -1;
                }
            }
            decayTimer += elapsed;
            // When the timer passes 3000 ms it resets to 0, and the disposition decay below runs
            // on that same tick.
            if (decayTimer > 3000) {
                decayTimer = 0;
            }
            int count = characterCount;
            for (int slot = 1; slot < count; slot++) {
                // Every character past slot 0 gets a transition check on each unpaused tick.
                tryTransition(slot);
                if (decayTimer == 0) {
                    int before = dominantDisposition(slot);
                    // The decay takes 5 units from every disposition, floored at 0. A resulting
                    // change of dominant disposition is announced only for the focused character.
                    int decay = 327680;
                    int[] values = dispositions[slot];
                    for (int i = 0; i < values.length; i++) {
                        values[i] -= decay;
                        if (values[i] < 0) {
                            values[i] = 0;
                        }
                    }
                    int after = dominantDisposition(slot);
                    if (focusSlot == slot && focusTicks < 10000 && before != after) {
                        short name = dispositionNames[after];
                        short character = characterNames[slot];
                        game.formatText(-12, name, character);
                        game.getScreen().showNotice(-12, -1);
                    }
                }
            }
        }
        if (!isPaused()) {
            pendingTimer += elapsed;
            if (pendingEvent != -1) {
                // An offer expires after 240000 ms with a notice. With nothing pending, a new
                // offer is picked after 120000 ms, and init's 115000 makes the first one come
                // after about 5000 ms.
                if (pendingTimer > 240000) {
                    GameScreen screen = game.getScreen();
                    screen.showNotice(398, screen.household.getEventName(pendingEvent));
                    pendingEvent = -1;
                    pendingTimer = 0;
                }
            } else if (pendingTimer > 120000) {
                int length = eventLevels.length;
                int chosen = -1;
                int seed = eventSeed;
                for (int i = 0; i < length; i++) {
                    // pseudo-random walk over the events
                    while ((seed = (seed * 1543 + 3571) % 257) >= length) {
                    }
                    int event = seed;
                    if (findSlot(event) == -1) {
                        short level = eventLevels[event];
                        // Events already in a slot and events with level bit 8 are never offered.
                        if ((level & 8) == 0) {
                            Bounds bounds = game.getGridModel();
                            boolean open;
                            decided: {
                                // Events whose goal is already met are closed: 0 and 1 by their
                                // progress bits, 2 to 5 by skill tier 5, 14 by having a job, 16 by
                                // owning every 0x400 item and 24 by having 500 money.
                                cases: switch (event) {
                                    case 0:
                                        if (hasFlag(4)) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 1:
                                        if (hasFlag(8)) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 2:
                                        if (getTier(0) >= 5) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 3:
                                        if (getTier(2) >= 5) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 4:
                                        if (getTier(1) >= 5) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 5:
                                        if (getTier(3) >= 5) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 6:
                                    case 28:
                                        // Slot 0 keeps state 0, so a count of 1 or less means
                                        // every other character has been met.
                                        if (GameCanvas.count(0, states) <= 1) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 7:
                                    case 8:
                                    case 9: {
                                        // Events 7, 8 and 9 stay open while at least one
                                        // character's state lacks type flag 16, 4 or 8
                                        // respectively.
                                        int required = event == 7 ? 16 : event == 8 ? 4 : 8;
                                        for (int j = 1; j < characterCount; j++) {
                                            byte state = states[j];
                                            if ((typeFlags[state] & required) == 0) {
                                                break cases;
                                            }
                                        }
                                        open = false;
                                        break decided;
                                    }
                                    case 14:
                                        if (getCurrentId(0) != -1) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 16:
                                        for (int j = 0; j < ownedCounts.length; j++) {
                                            if (ownedCounts[j] == 0 && (bounds.getFlags(j) & 0x400) != 0) {
                                                break cases;
                                            }
                                        }
                                        open = false;
                                        break decided;
                                    case 24:
                                        if (money >= 500) {
                                            open = false;
                                            break decided;
                                        }
                                        break;
                                    case 32:
                                    case 33:
                                        // Events 32 and 33 are open only while the household has a
                                        // job with a further step.
                                        if (getCurrentId(0) != -1) {
                                            int step = getCurrentIndex(0);
                                            int id = getCurrentId(0);
                                            if (step < stepTitles[id].length - 1) {
                                                break;
                                            }
                                        }
                                        open = false;
                                        break decided;
                                    default:
                                        break;
                                }
                                open = true;
                            }
                            // Events that the game marks as primary are offered only from 70
                            // percent progress on.
                            if (open && (!game.isPrimary(event) || game.getProgressPercent() >= 70)) {
                                chosen = event;
                                eventSeed = (short) event;
                                break;
                            }
                        }
                    }
                }
                switch (chosen) {
                    case 30: {
                        // Choosing event 30 clears marks 512 and 1024 from every character, so
                        // markGroup counts them afresh.
                        for (int i = 1; i < characterCount; i++) {
                            characterFlagBits[i] &= ~0x600;
                        }
                        break;
                    }
                    default:
                        break;
                }
                int tracked;
                // Offering a tracked event restarts its timer, unless the timer is paused at -1.
                if ((tracked = GameCanvas.indexOf(chosen, trackedEvents)) != -1 && trackedTimes[tracked] != -1) {
                    trackedTimes[tracked] = clock;
                }
                game.registerEvent(chosen);
                pendingEvent = (byte) chosen;
                pendingTimer = 0;
                game.getScreen().promptPending = true;
            }
            int now = clock;
            for (int i = 0; i < trackedTimes.length; i++) {
                int time;
                // A tracked event fires every 4320 minutes, three game days, after its stamp, and
                // then restamps itself.
                if ((time = trackedTimes[i]) != -1 && now - time > 4320) {
                    trackedTimes[i] = now;
                    triggerEvent(trackedEvents[i]);
                }
            }
        }
        // The pause counts down only while it is active, and it stops at 0.
        if (isPaused()) {
            pauseTimer = Math.max(pauseTimer - elapsed, 0);
        }
    }

    public final void reset() {
        // Clears focus, base meters, flag bit 1, dispositions and option history, and restarts the
        // pause. The clock, money, items, states, ratings and meters are kept.
        active = false;
        setFocus(-1);
        GameCanvas.fill(baseMeters, 0);
        for (int slot = 1; slot < characterCount; slot++) {
            clearFlagBit(slot, 1);
            GameCanvas.fill(dispositions[slot], 0);
            GameCanvas.fill(optionHistory[slot], -1);
        }
        clearFlagBit(0, 1);
        pauseTimer = 2500;
    }

    private boolean isPaused() {
        if (pauseTimer != 0) {
            return true;
        }
        return false;
    }

    public final void registerPhaseEvents() {
        // Registers every event that belongs to the current phase level.
        int length = eventNames.length;
        int level = currentLevel();
        for (int i = 0; i < length; i++) {
            if ((eventLevels[i] & level) != 0) {
                game.registerEvent(i);
            }
        }
    }

    /*##################################### DIALOGS #####################################*/
    public final void setDialog(int slot, int id, int value) {
        int index = GameCanvas.indexOf(id, dialogIds);
        // A value of 0 removes an existing id. Otherwise the id's entry is updated, or the first
        // free entry, marked by -1, is taken.
        if (value == 0 && index != -1) {
            removeBlocked(slot, id);
            return;
        }
        if (index == -1) {
            index = GameCanvas.indexOf(-1, dialogIds);
        }
        dialogIds[index] = (byte) id;
        dialogValues[index] = (short) value;
    }

    public final int getBlockedValue(int slot, int id) {
        // Only the household, slot 0, has dialog values, and every other slot reads 0.
        if (slot != 0) {
            return 0;
        }
        int index;
        if ((index = GameCanvas.indexOf(id, dialogIds)) == -1) {
            return 0;
        }
        return dialogValues[index];
    }

    public final void removeBlocked(int slot, int id) {
        int index;
        if ((index = GameCanvas.indexOf(id, dialogIds)) != -1) {
            dialogIds[index] = -1;
            dialogValues[index] = 0;
        }
    }

    /*##################################### STATE #####################################*/
    public final void init() {
        // The clock starts at 14:00 on day 0, with 700 money.
        clock = 840;
        money = 700;
        stress = 0;
        active = false;
        // Arrays are allocated on the first call only, sized from the tables, and later calls just
        // refill them.
        if (ownedCounts == null) {
            ownedCounts = new byte[game.getGridModel().getItemCount()];
        }
        GameCanvas.fill(ownedCounts, 0);
        int skillTotal = skillNames.length;
        if (levels == null) {
            levels = new int[skillTotal];
        }
        GameCanvas.fill(levels, 0);
        currentIds[0] = -1;
        currentIndices[0] = 0;
        blockedDay = -1;
        streak = 0;
        penalty = 0;
        if (jobSteps == null) {
            jobSteps = new byte[jobNames.length];
        }
        GameCanvas.fill(jobSteps, 0);
        rotation = -1;
        tickCounter = 1440000;
        phase = -1;
        // The household starts with no traits and no job, and its shift blocking is cleared.
        GameCanvas.fill(queues[0], -1);
        pendingEvent = -1;
        eventSeed = (short) game.randomInt(0, eventLevels.length - 1);
        // Primed so that tick makes the first event offer after about 5000 ms of unpaused time.
        pendingTimer = 115000;
        if (activeSlots == null) {
            activeSlots = new byte[4];
            trackedTimes = new int[trackedEvents.length];
            jobTimes = new int[10];
        }
        GameCanvas.fill(activeSlots, -1);
        completedEvents = 0;
        progressFlags = 0;
        GameCanvas.fill(trackedTimes, clock);
        GameCanvas.fill(jobTimes, -1);
        if (meters == null) {
            meters = new int[meterCount];
            targetMeters = new int[meterCount];
            baseMeters = new int[meterCount];
            meterRates = new int[meterCount];
        }
        System.arraycopy(initialMeters, 0, meters, 0, meterCount);
        System.arraycopy(initialTargets, 0, targetMeters, 0, meterCount);
        GameCanvas.fill(baseMeters, 0);
        // Rates start at 65536 because all effect slots start empty.
        GameCanvas.fill(meterRates, 65536);
        meterTimer = 0;
        if (effectSlots == null) {
            effectSlots = new short[6];
            effectTimers = new int[6];
        }
        GameCanvas.fill(effectSlots, -1);
        GameCanvas.fill(effectTimers, 0);
        if (traitTotals == null) {
            traitTotals = new int[4];
        }
        // The totals start at 25 units each until recomputeDominant first runs.
        GameCanvas.fill(traitTotals, 1638400);
        // The household queue must hold exactly five entries, because readState and writeState
        // move five bytes.
        if (queues[0].length != 5) {
            queues[0] = new byte[5];
            GameCanvas.fill(queues[0], -1);
        }
        int count = characterCount;
        if (states == null) {
            byte[] states = new byte[count];
            short[] characterFlagBits = new short[count];
            int[][] ratings = new int[count][];
            int[][] dispositions = new int[count][];
            short[][] optionHistory = new short[count][];
            byte[][] traitCounts = new byte[count][];
            for (int i = 1; i < count; i++) {
                ratings[i] = new int[ratingCount];
                dispositions[i] = new int[dispositionNames.length];
                optionHistory[i] = new short[10];
                // Trait counts parallel each character's queue positions.
                traitCounts[i] = new byte[queues[i].length];
            }
            this.states = states;
            this.characterFlagBits = characterFlagBits;
            this.ratings = ratings;
            this.dispositions = dispositions;
            this.optionHistory = optionHistory;
            this.traitCounts = traitCounts;
        }
        // Characters 1 on go back to unmet, with cleared flags, ratings, history and trait counts.
        // Slot 0 is not touched.
        for (int i = 1; i < count; i++) {
            states[i] = 0;
            characterFlagBits[i] = 0;
            GameCanvas.fill(ratings[i], 0);
            GameCanvas.fill(optionHistory[i], -1);
            GameCanvas.fill(traitCounts[i], 0);
        }
        decayTimer = 0;
        focusSlot = -1;
        focusTicks = 0;
        if (dialogIds == null) {
            dialogIds = new byte[10];
            dialogValues = new short[10];
        }
        GameCanvas.fill(dialogIds, -1);
        GameCanvas.fill(dialogValues, 0);
        GameCanvas.fill(counters[0], 0);
    }

    public final void readState(DataInputStream dis) throws IOException {
        // The field order must match writeState exactly. Array sizes come from the loaded tables,
        // so a save reads correctly only against the same tables.
        for (int i = 0; i < 10; i++) {
            counters[0][i] = dis.readByte();
        }
        byte[] queue = queues[0];
        for (int i = 0; i < 5; i++) {
            queue[i] = dis.readByte();
        }
        tickAccumulator = dis.readInt();
        clock = dis.readInt();
        money = dis.readInt();
        stress = dis.readInt();
        for (int i = 0; i < ownedCounts.length; i++) {
            ownedCounts[i] = dis.readByte();
        }
        for (int i = 0; i < levels.length; i++) {
            levels[i] = dis.readInt();
        }
        currentIds[0] = dis.readByte();
        currentIndices[0] = dis.readByte();
        blockedDay = dis.readByte();
        streak = dis.readShort();
        penalty = dis.readShort();
        for (int i = 0; i < jobSteps.length; i++) {
            jobSteps[i] = dis.readByte();
        }
        rotation = dis.readByte();
        tickCounter = dis.readInt();
        phase = dis.readByte();
        pendingEvent = dis.readByte();
        pendingTimer = dis.readInt();
        for (int i = 0; i < activeSlots.length; i++) {
            activeSlots[i] = dis.readByte();
        }
        completedEvents = dis.readInt();
        progressFlags = dis.readInt();
        for (int i = 0; i < trackedTimes.length; i++) {
            trackedTimes[i] = dis.readInt();
        }
        for (int i = 0; i < jobTimes.length; i++) {
            jobTimes[i] = dis.readInt();
        }
        for (int i = 0; i < meters.length; i++) {
            meters[i] = dis.readInt();
        }
        // The meter rates are derived from the effect slots, as setEffectSlot keeps them.
        GameCanvas.fill(meterRates, 65536);
        for (int i = 0; i < 6; i++) {
            effectSlots[i] = dis.readShort();
            effectTimers[i] = dis.readInt();
            short effect;
            // The effect slots are restored without calling the player's applyEffect, while the
            // rates and the dominant trait are rebuilt from them.
            if ((effect = effectSlots[i]) != -1) {
                for (int j = 0; j < effectTargetMeters[effect].length; j++) {
                    meterRates[effectTargetMeters[effect][j]] -= effectTargetAmounts[effect][j];
                }
            }
        }
        recomputeDominant();
        int count = characterCount;
        // Per-character records start at slot 1, and dispositions and option history are not part
        // of the save.
        for (int i = 1; i < count; i++) {
            states[i] = dis.readByte();
            characterFlagBits[i] = dis.readShort();
            int[] rating = ratings[i];
            for (int j = 0; j < rating.length; j++) {
                rating[j] = dis.readInt();
            }
            byte[] values = traitCounts[i];
            for (int j = 0; j < values.length; j++) {
                values[j] = dis.readByte();
            }
        }
        for (int i = 0; i < 10; i++) {
            dialogIds[i] = dis.readByte();
            dialogValues[i] = dis.readShort();
        }
    }

    public final void writeState(DataOutputStream dos) throws IOException {
        // Each value is written in the same order and width that readState reads back.
        for (int i = 0; i < 10; i++) {
            dos.writeByte(counters[0][i]);
        }
        byte[] queue = queues[0];
        for (int i = 0; i < 5; i++) {
            dos.writeByte(queue[i]);
        }
        dos.writeInt(tickAccumulator);
        dos.writeInt(clock);
        dos.writeInt(money);
        dos.writeInt(stress);
        for (int i = 0; i < ownedCounts.length; i++) {
            dos.writeByte(ownedCounts[i]);
        }
        for (int i = 0; i < levels.length; i++) {
            dos.writeInt(levels[i]);
        }
        dos.writeByte(currentIds[0]);
        dos.writeByte(currentIndices[0]);
        dos.writeByte(blockedDay);
        dos.writeShort(streak);
        dos.writeShort(penalty);
        for (int i = 0; i < jobSteps.length; i++) {
            dos.writeByte(jobSteps[i]);
        }
        dos.writeByte(rotation);
        dos.writeInt(tickCounter);
        dos.writeByte(phase);
        dos.writeByte(pendingEvent);
        dos.writeInt(pendingTimer);
        for (int i = 0; i < activeSlots.length; i++) {
            dos.writeByte(activeSlots[i]);
        }
        dos.writeInt(completedEvents);
        dos.writeInt(progressFlags);
        for (int i = 0; i < trackedTimes.length; i++) {
            dos.writeInt(trackedTimes[i]);
        }
        for (int i = 0; i < jobTimes.length; i++) {
            dos.writeInt(jobTimes[i]);
        }
        for (int i = 0; i < meters.length; i++) {
            dos.writeInt(meters[i]);
        }
        // Only the slot ids and timers are stored, because meterRates and the trait totals can be
        // derived from them.
        for (int i = 0; i < 6; i++) {
            dos.writeShort(effectSlots[i]);
            dos.writeInt(effectTimers[i]);
        }
        int count = characterCount;
        for (int i = 1; i < count; i++) {
            dos.writeByte(states[i]);
            dos.writeShort(characterFlagBits[i]);
            int[] rating = ratings[i];
            for (int j = 0; j < rating.length; j++) {
                dos.writeInt(rating[j]);
            }
            byte[] values = traitCounts[i];
            for (int j = 0; j < values.length; j++) {
                dos.writeByte(values[j]);
            }
        }
        for (int i = 0; i < 10; i++) {
            dos.writeByte(dialogIds[i]);
            dos.writeShort(dialogValues[i]);
        }
    }

    public final void onEvent(int command) {
        int focus = this.focusSlot;
        // Commands: 0 advances one minute, 1 advances a day, 2 sets every meter to 50 units, 3 to
        // 11 move the focused character to fixed states, and 12 moves every unmet character to
        // state 5.
        switch (command) {
            case 0:
                tickTime(60000);
                return;
            case 1:
                tickTime(1440000);
                return;
            case 2: {
                int value = 3276800;
                for (int i = 0; i < meters.length; i++) {
                    meters[i] = value;
                }
                return;
            }
            case 3:
                transitionSlot(focus, 5);
                return;
            case 4:
                transitionSlot(focus, 2);
                return;
            case 5:
                transitionSlot(focus, 8);
                return;
            case 6:
                transitionSlot(focus, 6);
                return;
            case 7:
                transitionSlot(focus, 3);
                return;
            case 8:
                transitionSlot(focus, 9);
                return;
            case 9:
                transitionSlot(focus, 7);
                return;
            case 10:
                transitionSlot(focus, 4);
                return;
            case 11:
                transitionSlot(focus, 10);
                return;
            case 12:
                for (int i = 1; i < characterCount; i++) {
                    if (states[i] == 0) {
                        transitionSlot(i, 5);
                    }
                }
                return;
            // Command 23 offers event 16 at once, 24 registers and completes every event, and 25
            // fills every item to capacity.
            case 23:
                pendingEvent = 16;
                pendingTimer = 0;
                return;
            case 24:
                for (int i = 0; i < eventNames.length; i++) {
                    game.registerEvent(i);
                    game.completeEvent(i);
                }
                game.setIntroSeen();
                return;
            case 25:
                for (int i = 0; i < ownedCounts.length; i++) {
                    ownedCounts[i] = (byte) game.getGridModel().getCapacity(i);
                }
                break;
            default:
                break;
        }
    }
}
