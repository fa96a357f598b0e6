/*
 * Holds one law: who it applies to, where, whom to punish, condition groups, a warning delay and
 * an ordered list of penalty steps. hasDeed and hasState sort the groups. A group that holds any
 * condition with a deed is an event group; any other group is a state group. save and load turn
 * the law into a compound tag and back. sanitize trims and checks editor input in place and
 * returns a translation key for the first problem, or null. copy gives a separate instance by
 * saving and then loading again.
 */
package com.alvidor.law;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class Statute
{
	public enum Where { LAND, SEEN }

	public enum Whom { OUTSIDERS, ALL_BUT_OWN, ALL }

	public enum Punish { OFFENDER, SQUAD, LEADER }

	public static final int NAME_MAX = 40, TEXT_MAX = 120, REASON_MAX = 60,
		GROUPS_MAX = 4, CONDS_MAX = 4, STEPS_MAX = 9;

	public String id = "";
	public String name = "";
	public String desc = "";
	public String reason = "";
	public Where where = Where.LAND;
	public Whom whom = Whom.OUTSIDERS;
	public Punish punish = Punish.OFFENDER;
	/**
	 * Each inner list is one condition group; load and sanitize both drop empty groups.
	 */
	public List<List<Cond>> groups = new ArrayList<>();
	public int warnSeconds = 0;
	public List<Step> steps = new ArrayList<>();
	public boolean enabled = true;
	/**
	 * Defaults to 0, so an enabled statute is active for any non-negative now until a start time
	 * is set.
	 */
	public long activeFrom;

	public boolean active(long now) { return this.enabled && now >= this.activeFrom; }

	public boolean hasDeed()
	{
		return this.groups.stream().anyMatch(Statute::deedGroup);
	}

	/**
	 * Matches negated conditions too, because only the kind's deed is compared.
	 */
	public boolean hasDeed( Deed act)
	{
		return this.groups.stream()
			.anyMatch(g -> g.stream().anyMatch(c -> c.kind.deed == act));
	}

	/**
	 * A statute can have both event and state groups, so hasDeed and hasState can both be true.
	 */
	public boolean hasState()
	{
		return this.groups.stream().anyMatch(g -> !deedGroup(g));
	}

	/**
	 * Counts negated deed conditions too; sanitize separately requires at least one deed condition
	 * that is not negated.
	 */
	static boolean deedGroup( List<Cond> group)
	{
		return group.stream().anyMatch(c -> c.kind.deed!=null);
	}

	public boolean violent()
	{
		return this.steps.stream().anyMatch( s -> s.kind.violent);
	}


	/**
	 * Enums are stored as byte ordinals, so reordering enum constants changes what saved statutes
	 * load as.
	 */
	public CompoundTag save()
	{
		final var t = new CompoundTag();
		t.m_128359_("id", this.id);
		t.m_128359_("n", this.name);
		t.m_128359_("d", this.desc);
		t.m_128359_("r", this.reason);
		t.m_128344_("w", (byte)this.where.ordinal());
		t.m_128344_("o", (byte)this.whom.ordinal());
		t.m_128344_("p", (byte)this.punish.ordinal());
		final var gl = new ListTag();
		for( final List<Cond> g : this.groups)
			{
			final var cl = new ListTag();
			for( final Cond c : g) cl.add(c.save());
			final var gt = new CompoundTag();
			gt.m_128365_("c", cl);
			gl.add(gt);
			}
		t.m_128365_("g", gl);
		t.m_128405_("warn", this.warnSeconds);
		final var sl = new ListTag();
		for( final Step s : this.steps) sl.add(s.save());
		t.m_128365_("s", sl);
		t.m_128379_("on", this.enabled);
		t.m_128356_("from", this.activeFrom);
		return t;
	}

	/**
	 * Conditions or steps whose load returns null are dropped, and a group left empty is not
	 * added, so a loaded statute can have fewer groups than were saved.
	 */
	public static Statute load( CompoundTag t)
	{
		final var s = new Statute();
		s.id = t.m_128461_("id");
		s.name = t.m_128461_("n");
		s.desc = t.m_128461_("d");
		s.reason = t.m_128461_("r");
		s.where = pick(Where.values(), t.m_128445_("w"));
		s.whom = pick(Whom.values(), t.m_128445_("o"));
		s.punish = pick(Punish.values(), t.m_128445_("p"));
		for( final Tag gt : t.m_128437_("g", 10))
			{
			final List<Cond> g = new ArrayList<>();
			for( final Tag ct : ((CompoundTag)gt).m_128437_("c", 10))
				{
				final var cond = Cond.load((CompoundTag)ct);
				if( cond!=null) g.add(cond);
				}
			if( !g.isEmpty()) s.groups.add(g);
			}
		s.warnSeconds = t.m_128451_("warn");
		for( final Tag st : t.m_128437_("s", 10))
			{
			final var step = Step.load((CompoundTag)st);
			if( step!=null) s.steps.add(step);
			}
		// A tag without an "on" entry loads as enabled, matching the field default.
		s.enabled = !t.m_128441_("on") || t.m_128471_("on");
		s.activeFrom = t.m_128454_("from");
		return s;
	}

	/**
	 * Clamps an out-of-range stored ordinal to the nearest end, e.g. Whom with 3 values turns 7
	 * into index 2 (ALL) and -1 into 0 (OUTSIDERS).
	 */
	static <E> E pick( E[] vs, int i) { return vs[Math.max(0, Math.min(vs.length - 1, i))]; }


	/**
	 * Fields already changed stay changed when an error key is returned partway. Trimming happens
	 * before validation, so excess groups, conditions or steps past the caps are dropped silently
	 * and never cause an error.
	 */
	public String sanitize()
	{
		// Trim runs after the cut, so a name of only spaces becomes empty and fails the next
		// check.
		this.name = cut(this.name, NAME_MAX).trim();
		this.desc = cut(this.desc, TEXT_MAX);
		this.reason = cut(this.reason, REASON_MAX);
		if( this.name.isEmpty()) return "alvidor.law.err.name";
		if( this.groups.size() > GROUPS_MAX)
			this.groups = new ArrayList<>(this.groups.subList(0, GROUPS_MAX));
		for( int i = 0; i < this.groups.size(); i++)
			if( this.groups.get(i).size() > CONDS_MAX)
				this.groups.set(i, new ArrayList<>(this.groups.get(i).subList(0, CONDS_MAX)));
		this.groups.removeIf(List::isEmpty);
		if( this.groups.isEmpty()) return "alvidor.law.err.no_cond";
		for( final List<Cond> g : this.groups)
			{
			// A group whose only deed conditions are negated is rejected, e.g. a group holding
			// just "not deed X".
			if( deedGroup(g) && g.stream().noneMatch(c -> c.kind.deed!=null&&!c.not))
				return "alvidor.law.err.event";
			for( final Cond c : g)
				{
				// A blank argument is an error only for these argument kinds; others may stay
				// blank.
				if( c.arg.isBlank()
				 && switch( c.kind.arg) {
						case RACE, SKILL, POLITY, ITEM -> true;
						default -> false; })
					return "alvidor.law.err.argument";
				c.clamp();
				}
			}
		if( this.steps.size() > STEPS_MAX) this.steps = new ArrayList<>(this.steps.subList(0, STEPS_MAX));
		if( this.steps.isEmpty()) return "alvidor.law.err.no_step";
		for( int i = 0; i < this.steps.size(); i++)
			{
			final var s = this.steps.get(i);
			// The last step has no step after it, so its follow-up is forced to NONE before being
			// checked.
			if( i==this.steps.size() - 1) s.next = Step.Next.NONE;
			if( !s.kind.available) return "alvidor.law.err.step_later";
			s.clamp();
			// Runs after clamp, which already sets KILL and ENSLAVE to NONE, so those kinds never
			// fail here.
			if( !s.canAdvanceOn(s.next)) return "alvidor.law.err.transition";
			}
		this.warnSeconds = Math.max(0, Math.min(120, this.warnSeconds));
		return null;
	}

	/**
	 * Replacements keep the length the same, so the cut to max is measured on the same characters.
	 */
	private static String cut( String s, int max)
	{
		if( s==null) return "";
		s = s.replace('\n', ' ').replace('—', '-');
		return s.length() > max ? s.substring(0, max) : s;
	}

	public Statute copy() { return load(this.save()); }
}
