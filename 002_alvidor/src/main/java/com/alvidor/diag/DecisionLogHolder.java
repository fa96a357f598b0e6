package com.alvidor.diag;

// Объект, которому можно назначить журнал решений моба.
public interface DecisionLogHolder {
    /**
     * Hands the holder the MobDecisionLog it should use.
     */
    void alvidor$setDecisionLog(MobDecisionLog log);
}
