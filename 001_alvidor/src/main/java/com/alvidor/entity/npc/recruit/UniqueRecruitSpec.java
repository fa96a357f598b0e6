/*
 * Fixed data for one named recruit, which the director reads to spawn, place and equip it and
 * which pricing reads for its fee.
 */
package com.alvidor.entity.npc.recruit;

import com.alvidor.dialog.DialogTree;
import com.alvidor.skills.KenshiSkill;

import java.util.Map;

/**
 * cityCandidates must be non-empty, since the home city is picked by floorMod of the id's hash
 * over its length.
 */
public record UniqueRecruitSpec(
        String    id,
        String    name,
        String    raceKey,
        boolean   scorch,
        boolean   female,
        int       priceKats,
        String[]  cityCandidates,
        Map<KenshiSkill, Integer> statOverrides,
        DialogTree dialogTree) {}
