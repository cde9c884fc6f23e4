/*
 * Parallel constant arrays that pair each bundled resource name with its byte size by index.
 * Implementing classes such as Actor inherit these constants directly.
 */
package unnamed;

public interface Persistent
{
    /**
     * The byte size of each resource of resourcePaths, in the same order.
     */
    public final static int[] resourceSizes = { 412, 920, 12910, 297, 423, 1342, 1376, 1875, 1122, 681, 1669, 807, 3141, 309, 1941, 246, 544, 233, 1441, 1571, 1428, 1459, 977, 1365, 34, 181, 63, 681, 4596, 1415, 981, 1784, 222, 1589, 1652, 2252, 352, 312, 313, 303, 1500, 1957, 2456, 250, 261, 348, 328, 4881, 1697, 7013, 733, 2388, 2455, 8418, 806 };

    /**
     * Classpath-absolute names, some without an extension. Each index matches resourceSizes, so
     * adding, removing or reordering an entry needs the same change there, or any code pairing
     * them by index would read the wrong size.
     */
    public final static String[] resourcePaths = { "/2d_reduced_macro.png", "/2d_reduced_walls.png", "/animdata.bin", "/color.bin", "/effects.png", "/home_objects.png", "/home_objects_02.png", "/home_objects_03.png", "/home_objects_04.png", "/home_object_door_01.png", "/hud_icons_action_queue.png", "/hud_icons_small.png", "/image.bin", "/macromap_cars.png", "/macromap_houses.png", "/macromap_sims.png", "/map_macromap.bin", "/menu_create_sim.png", "/mg_mnopww_de.png", "/mg_mnopww_en.png", "/mg_mnopww_es.png", "/mg_mnopww_fr.png", "/mg_spore1.png", "/mg_tetpop.png", "/minigame_repairing_board_0.bin", "/mini_game_cleaning.png", "/moregames", "/simscolors.bin", "/simsdata.bin", "/simshouses.bin", "/simsui.bin", "/simsworld.bin", "/sims_effects.png", "/sims_f_1_1_cas.png", "/sims_f_1_1_nw.png", "/sims_f_1_1_sw.png", "/sims_f_hair01.png", "/sims_f_hair02.png", "/sims_f_hair03.png", "/sims_f_hair04.png", "/sims_m_1_1_cas.png", "/sims_m_1_1_nw.png", "/sims_m_1_1_sw.png", "/sims_m_hair01.png", "/sims_m_hair02.png", "/sims_m_hair03.png", "/sims_m_hair04.png", "/splash_bg_01.png", "/splash_ea.png", "/splash_sims3.png", "/title_sims3.png", "/ui_cas.png", "/ui_elements.png", "/menu.mid", "/ui_select.amr" };
}
