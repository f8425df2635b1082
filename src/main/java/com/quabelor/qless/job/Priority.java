/*
 * Five named priority levels, each overriding getPriority: HIGHEST gives 0 and each lower level
 * adds 10, so LOWEST gives 40 and the number rises as the named level falls.
 */
package com.quabelor.qless.job;

public enum Priority
{
    HIGHEST
    {

        @Override
        public int getPriority()
        {
            return 0;
        }
    },

    HIGH
    {

        @Override
        public int getPriority()
        {
            return 10;
        }
    },

    NORMAL
    {

        @Override
        public int getPriority()
        {
            return 20;
        }
    },

    LOW
    {

        @Override
        public int getPriority()
        {
            return 30;
        }
    },

    LOWEST
    {

        @Override
        public int getPriority()
        {
            return 40;
        }
    };

    abstract public int getPriority();
}
