/*
 * Describes one penalty step: its kind, amount, hours, the follow-up condition that leads to the
 * next step, and a due time in hours. Kind carries violent and available flags and a per-kind
 * amount cap. Statute.sanitize calls clamp and canAdvanceOn to keep steps within limits. save
 * stores the kind by name, so reordering kinds does not change saved data, but the follow-up is
 * stored by ordinal.
 */
package com.alvidor.law;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public final class Step
{
	public static final int FINE_MAX = 2_000, TAX_MAX = 200, RANSOM_MAX = 5_000,
		CAGE_HOURS_MAX = 168, RELATION_MAX = 50, DUE_HOURS_MAX = 72;

	public enum Kind
	{
		WARN(    false, true  ),
		FINE(    false, true  ),
		TAX(     false, true  ),
		CONFISCATE(true,true  ),
		EXPEL(   false, true  ),
		CAGE(    true,  true  ),
		ENSLAVE( true,  true  ),
		KILL(    true,  true  ),
		RELATION(false, true ),
		REMEMBER(false, true );

		/**
		 * All ten kinds are currently available, so the step_later check in Statute.sanitize never
		 * fails.
		 */
		public final boolean violent, available;
		Kind( boolean violent, boolean available)
		{ this.violent=violent; this.available=available; }

		/**
		 * CAGE is capped by the ransom limit; kinds not listed get 0, so clamp zeroes their
		 * amount.
		 */
		public int amountLimit()
		{
			return switch( this) {
				case FINE     -> FINE_MAX;
				case TAX      -> TAX_MAX;
				case CAGE -> RANSOM_MAX;
				case RELATION -> RELATION_MAX;
				default       -> 0;
			};
		}

		public String key() { return "alvidor.law.step."+this.name().toLowerCase(Locale.ROOT); }
	}

	public enum Next { UNPAID, REPEAT, NOT_FIXED, NONE }

	public Kind kind;
	public int amount;
	public int hours;
	public Next next = Next.NONE;
	public int dueHours = 24;

	public Step( Kind kind, int amount, int hours, Next next, int dueHours)
	{ this.kind=kind; this.amount=amount; this.hours=hours; this.next=next; this.dueHours=dueHours; }

	/**
	 * NONE is accepted for every kind; REPEAT is refused only for KILL and ENSLAVE.
	 */
	public boolean canAdvanceOn( Next answer)
	{
		return switch( answer) {
			case REPEAT     -> kind!=Kind.KILL&&kind!=Kind.ENSLAVE;
			case UNPAID     -> kind==Kind.FINE || kind==Kind.TAX;
			case NOT_FIXED  -> kind==Kind.WARN || kind==Kind.EXPEL;
			case NONE       -> true;
		};
	}

	void clamp()
	{
		this.amount = Math.max(0, Math.min(this.kind.amountLimit(), this.amount));
		// Hours are kept only for CAGE, e.g. 200 becomes 168; every other kind is set to 0.
		this.hours  = this.kind==Kind.CAGE ? Math.max(0, Math.min(CAGE_HOURS_MAX, this.hours)) : 0;
		this.dueHours = Math.max(0, Math.min(DUE_HOURS_MAX, this.dueHours));
		if( this.kind==Kind.KILL || this.kind==Kind.ENSLAVE) this.next = Next.NONE;
	}

	public CompoundTag save()
	{
		final var t = new CompoundTag();
		t.m_128359_("k", this.kind.name());
		t.m_128405_("a", this.amount);
		t.m_128405_("h", this.hours);
		t.m_128344_("x", (byte)this.next.ordinal());
		t.m_128405_("due", this.dueHours);
		return t;
	}

	/**
	 * An unknown kind name makes valueOf throw, and null is returned so Statute.load drops the
	 * step. A tag without "due" gets the same 24-hour default as the field.
	 */
	public static @Nullable Step load( CompoundTag t)
	{
		try { return new Step(Kind.valueOf(t.m_128461_("k")), t.m_128451_("a"), t.m_128451_("h"),
			Statute.pick(Next.values(), t.m_128445_("x")),
			t.m_128441_("due") ? t.m_128451_("due") : 24); }
		catch( final IllegalArgumentException e) { return null; }
	}
}
