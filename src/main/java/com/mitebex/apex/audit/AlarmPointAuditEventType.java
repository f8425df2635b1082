package com.mitebex.apex.audit;

/**
 * Each constant's ordinal, its position in values(), and its order in compareTo, EnumSet and
 * EnumMap all follow declaration order, not the alphabet or the name prefixes. If ordinals are
 * stored or sent anywhere, append new constants after REPORT_STATUS; inserting one in the middle
 * shifts every later ordinal.
 */
public enum AlarmPointAuditEventType
	{
		/**
		 * Being first gives UNDEFINED ordinal 0, so it is the constant an ordinal of zero maps
		 * back to. For example, CREATE_SUBSCRIPTION is 1 and CREATE_SUBSCRIPTION_NOTIFICATION is
		 * 2; adding a constant between UNDEFINED and CREATE_SUBSCRIPTION would make those 2 and 3.
		 */
		UNDEFINED,
		CREATE_SUBSCRIPTION,
		CREATE_SUBSCRIPTION_NOTIFICATION,
		DELETE_INCIDENT,
		DELETE_EVENT,
		DELETE_EXPIRED_NOTIFICATION_EVENTS,
		DELETE_METHOD_INVALID_INPUT,
		DELINK_EVENT,
		DELINK_EVENT_FROM_NOTIF,
		DELINK_EVENT_LIST,
		DELINK_EVENT_LIST_BY,
		DELINK_EVENT_ALL,
		DELINK_EVENT_ALL_FROM_NOTIF,
		DELINK_EXCEPT,
		DELINK_NOTIFICATION,
		DELINK_NOTIFICATION_EXCLUDE_LIST,
		DELINK_RECIPIENTS,
		DELINK_RECIPIENT,
		DELIVER_EVENT,
		DELIVER_EVENT_FROM_NOTIF,
		DELIVER_EVENT_LIST,
		DELIVER_EVENT_ALL,
		DELIVER_EVENT_ALL_FROM_NOTIF,
		DELIVER_NOTIFICATION,
		DEVICE_NOTIFICATION_CONTENT_GENERATION_ERROR,
		/**
		 * valueOf matches the exact, case-sensitive name, so renaming any constant breaks lookups
		 * by the old name even when the ordinal stays the same.
		 */
		DEVICE_CREATE_CONTACT_SESSION,                                          //contact session for email, SMS, protocol
		DEVICE_CREATE_CONTACT_SESSION_FAILED,
		DEVICE_DELETED,
		DEVICE_DUPLICATE_NOTIFICATION,
		DEVICE_IGNORE_TIMEFRAMES,
		DEVICE_NOT_ACTIVE_AT_THIS_TIME,
		DEVICE_NOT_VALIDATED,
		DEVICE_NOTIFICATION_CREATED,
		DEVICE_NOTIFICATION_DEVICE_DELIVERED,
		DEVICE_NOTIFICATION_DEVICE_READ,
		DEVICE_NOTIFICATION_PROVIDER_EXHAUSTED,
		DEVICE_WILL_BE_NOTIFIED,
		DEVICE_WILL_BE_NOTIFIED_WITH_DELAY,
		DEVICE_WILL_BE_NOTIFIED_LATER,
		DEVICE_MISSING_MESSAGE,
		DEVICE_OVERRIDE_FAILED_INVALID_PIN,
		DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER,
		DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND,
		DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE,
		/**
		 * The block comments below belong to the constant on their own line. The one above
		 * LIVE_NOTIFICATION_DEVICE_DELIVERED is the exception, since it sits before that constant.
		 */
		DEVICE_OVERRIDE,                        /* Created when a phone notification has been delivered to a user to which that user
                                                                         does not have access.
                                                                         */
        DEVICE_OVERRIDE_NOTIFICATION,   /* Notification sent to the handler of the phone. */
        EVENT_COMPLETED,
        EVENT_CREATED,
        EVENT_CREATED_XML,
        EVENT_INVALID,
        EVENT_INVALID_PREDICATE_MISSING,
        EVENT_INVALID_PREDICATE_FAILED_LIST_VALIDATION,
        EVENT_INVALID_PREDICATE_FAILED_STRING_VALIDATION,
        EVENT_SUSPENDED,
        EVENT_RESUMED,
        EVENT_TEAMS,
        EVENT_TERMINATED,
        EVENT_TERMINATED_WITH_ERR,
        GROUP_CIRCULAR_REFERENCE,
        GROUP_NOTIFICATION_CONTENT_GENERATION_ERROR,    				/*Generated when content generation failed when utilizing Velocity script.*/
        GROUP_NOTIFY_NO_ACTIVE_TEAM,
        GROUP_NOTIFY_NO_TEAM,
        GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE,
        GROUP_NOTIFY_TEAM_NOCOVERAGE,
        GROUP_NOTIFY_RECIPIENT,
        GROUP_DELETED,
        INACTIVE_RECIPIENT,
        INACTIVE_PRIORITY_TOO_LOW,
        INACTIVE_SITE,
        LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE,                               /*Provider failed to contact the recipient (e.g., no answer, busy, fax unrecognized,
                                                 * SIP NACK/error.
                                                 */
        LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT,
        LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_PROVIDER_RESPONDED,
        LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CALLBACK,                    /*A callback number for the detector was given during voicemail or to HUMAN_DETECTED(optional).*/
        LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CONTENT,                             /*The content used in the voicemail/answering device broadcast.*/
        LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CONTENT_AND_CALLBACK,
        LIVE_NOTIFICATION_DEVICE_VOICEMAIL_HANG_UP,
        LIVE_NOTIFICATION_DEVICE_CONNECTED,
        LIVE_NOTIFICATION_DEVICE_CONNECTION_FAILED,
        LIVE_NOTIFICATION_CREATED,
        LIVE_NOTIFICATION_DELINKED,                                             /* A Live Notification has been delinked.*/
        /* A live notifications was delivered successfully to the Protocol Provider for delivery. */
        LIVE_NOTIFICATION_DEVICE_DELIVERED,
        LIVE_NOTIFICATION_DEVICE_READ,
        LIVE_NOTIFICATION_DELIVERY_ERROR,
        LIVE_NOTIFICATION_DELIVERY_FAILURE,
        LIVE_NOTIFICATION_QUERY_FAILURE,                                        /* Occurs when an error is encountered while querying the Request table. */
        LIVE_NOTIFICATION_SUSPENDED,                                                    /* Enqueued into artificial_queue */
        LIVE_NOTIFICATION_QUEUED_SUSPENDED,
        LIVE_NOTIFICATION_QUEUED_RESUMED,
        LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES,
        LIVE_NOTIFICATION_NO_PHONE_LINES,                                               /* err_phone_lines_not_available */
        LIVE_NOTIFICATION_PROVIDER_DELIVERED,                                   /* Aka Notification Delivered (Protocol Server)
		                                                                    A Live Notification was delivered to the Protocol Server.*/
        LIVE_NOTIFICATION_PROVIDER_TIMEOUT,
        LIVE_NOTIFICATION_REPLY_RECEIVED,
        LIVE_NOTIFICATION_RETRY,
        LIVE_NOTIFICATION_FAILURE,
        LIVE_NOTIFICATION_FAILURE_WITH_ERROR_CODE,
        LIVE_NOTIFICATION_TIMED_OUT,
        LIVE_NOTIFICATION_DUPLICATED,
        LIVE_NOTIFICATION_VALIDATION_REJECT,                                    /* protocolRequestCannotBeFullyQualified */
        LIVE_NOTIFICATION_CONNECTION_ERROR,
        LIVE_NOTIFICATION_REACHED_PERSON,                                               /* User Voice Notification User Reached */
        JMS_DELIVERY_EXCEED_RETRY_LIMIT,
        NOTIFICATION_RESPONSE_INJECTED, 								/* Aka Provider has successfully injected the device notification into the SMS gateway. */
        TEAM_NOTIFICATION_CREATED,
        GROUP_NOTIFICATION_CREATED,
        PERSON_NOTIFICATION_CREATED,
        DELINK_PERSON_NOTIFICATION,
        /**
         * The annotation only raises a compile-time warning where the constant is used; it is
         * still returned by values() and valueOf. Removing it would shift the ordinal of every
         * constant after it and make valueOf throw for its name.
         */
        @Deprecated
        GROUP_DELIVERY_STATE_CHANGED,
        /**
         * This is a separate constant from the deprecated one above, with its own name and
         * ordinal; neither maps to the other.
         */
        DELIVERY_STATE_CHANGED,
        PHONE_TRANSFER_CANCEL,
        PHONE_TRANSFER_IN_PROGRESS,
        PHONE_TRANSFER_SUCCESS,
        PHONE_TRANSFER_FAILED,
        PHONE_NOTIFICATION_PROVIDER_DELIVERED,                                  /*A notification was delivered to the protocol provider for a phone device.*/
        USER_SERVICE_PROVIDER_EXHAUSTED,
        USER_SERVICE_PROVIDER_EMPTY,
        USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE,
        PROTOCOL_PROVIDER_DELIVERY_FAILURE,
        PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE,
        NODE_STARTED,
        NOTIFICATION_CONTENT_DELIVERED, 								/*Generated when the signature for a notification is determined.	*/
        NOTIFICATION_CONTENT_GENERATION_ERROR,          				/* Generated when rendering the message content failed. */
        NOTIFICATION_MANAGEMENT_ESCALATION,
        NOTIFICATION_PEER_ESCALATION,
        NOTIFICATION_RECEIVED_RESPONSE,
        NOTIFICATION_SUCCESSFUL_DELIVERY,                                               /* Populated after the protocol provider server has determined the successful delivery of enqueued notifications. */
        NOTIFICATION_DELINKED_CANNOT_REQUEUE,
        NOTIFICATION_REQUEUE,
        NOTIFICATION_RESPONSE_DISABLED,
        PERSON_DELETED,
        PERSON_HAS_NOTIFIABLE_DEVICES,
        PERSON_NO_DEVICES_AFTER_FILTERING,
        PERSON_NO_NOTIFIABLE_DEVICES,
        PERSON_NOTIFICATION_CONTENT_GENERATION_ERROR,   /*Generated when a message fails due to invalid content or velocity script.*/
        PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS,
        PERSON_NOTIFICATION_BROWSER_RESPONDED,          /*Aka Browser Response.*/
        PERSON_NOTIFICATION_ESCALATED,
        PERSON_NOTIFICATION_PHONE_RESPONDED,
        PERSON_NOTIFICATION_APPLEPUSH_RESPONDED,                                                       /* Aka Device Response. */
        /**
         * This LIVE_NOTIFICATION_ constant is declared among the PERSON_ ones, so code that
         * filters by name prefix or by ordinal range must not assume the prefixes are contiguous.
         */
        LIVE_NOTIFICATION_PHONE_RESPONDED,                                              	   /* Aka Protocol Provider Voice Response*/
        PERSON_REPORT,
        PERSON_USE_DEFAULT_DEVICES,
        PERSON_USE_DEVICES_ONLY_DEVICE,
        PROCESS_TERMINATED_WITH_ERROR,
        PROCESS_TERMINATED,
        PROCESS_TERMINATED_BY_MNG_SYS,
        PROCESS_TERMINATED_BY_WEB_USER,
        REB_EVENT_CREATE,
        RECIPIENT_NOT_FOUND,
        REPLACEMENT,
        REPLACEMENT_CIRCULAR_REFERENCE,
        RESPONSE,
        RESPONSE_DEFINED,
        SCRIPT_REPORT,
        SCRIPT_PERSON_REPORT,
        SCRIPT_NOTIFICATION_REPORT,
        SEND_EXTERNAL_REQUEST,
        SEND_EXTERNAL_MESSAGE,
        SEND_NOTIFICATION,
        SEND_NOTIFICATION_ENHANCED_MSG, /*Generated when an alarm contains an enhanced payload message for devices.*/
        SOURCE_NOTIFY_RECIPIENT,
        SOURCE_NOTIFICATION_RECIPIENT_INACTIVE,
        SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE,
        SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE,
        SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE,
        SOURCE_NOTIFICATION_MESSAGE,
        SOURCE_NOTIFICATION_NO_RECIPIENTS, /*Aka Notification Failed -- Recipient contact points deactivated.*/
        SOURCE_NOTIFICATION_INVALID_FILTER,
        SOURCE_NOTIFICATION_COMPANY_INACTIVE,
        TEAM_CALENDAR_BASED_ROTATION_JOB,
        TEAM_NOTIFICATION_CONTENT_GENERATION_ERROR, 	/*Generated when a notification fails due to invalid content.*/
        TEAM_NOTIFICATION_ESCALATED,
        TEAM_NOTIFY_RECIPIENT,
        TEAM_NOTIFY_RECIPIENT_PLAN,
        TEAM_RECIPIENT_INACTIVE,
        TEAM_RECIPIENT_INCOMPLETE,
        TEAM_NO_MEMBERS,
        TEAM_DELETED,
        TEAM_CIRCULAR_REFERENCE,
        TERMINATED_EVENT_BY_USER,
        TEAM_MEMBER_REMOVED,
        TEAM_MEMBER_INVALID_TYPE,
        TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS, 		/*Generated when an escalation is bypassed and the alarm successfully escalated.*/
        TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED,  		/*Generated when the escalation is bypassed, but the alarm failed to escalate.*/
        TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION,
        TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER, 	/*Generated when a user has attempted to bypass the escalation, but is not part of the alarm's team.*/
        TEAM_NOTIFICATION_REPUBLISH, 					/*Generated when the alarm content is edited following the alarm's original trigger.*/
        /**
         * These are distinct constants, not variants of UNDEFINED. valueOf("UNDEFINED") returns
         * only the first constant, and a name check for UNDEFINED does not match these two.
         */
        UNDEFINED_DEFAULT_DOMAIN,
        UNDEFINED_DOMAIN,
        USER_INTERACTION_SUCCESS,   /* Generated when a 'Thank You' reply has been either played or a text has been delivered. */
        CALL_OUT_SUBMITTED,
        CALL_OUT_INITIATED,
        CALL_IN_INITIATED,
        HUMAN_DETECTED,
        MACHINE_DETECTED,
        PHONE_AUTHENTICATION,
        NORMAL_HANG_UP,
        CALL_DROPPED,
        CALL_OUT_FAILED,
        CALL_OUT_BUSY,
        CALL_OUT_NO_ANSWER,
        CONFERENCE_JOINED,
        CONFERENCE_AUTHENTICATION_FAILED,
        FAX_SUBMITTED,
        FAX_STATUS,
        FAX_ERROR,
        FAX_REJECTED,
        /**
         * The semicolon ends the constant list. Any fields, constructors or methods added to this
         * enum must come after it, and a constructor with arguments would then need a matching
         * argument list on every constant.
         */
        REPORT_STATUS;
    }
