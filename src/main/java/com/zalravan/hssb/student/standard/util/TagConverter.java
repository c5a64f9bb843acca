/*
 * Parses a timed tag file into a list of TagEventData on a worker thread and reports that list to
 * the supplied Handler. start() reads the file line by line and turns each HH:MM:SS.mmm stamp into
 * milliseconds. It drops types not ranked below END and anything nested between J1 and J2 or
 * between V1/VS1 and V2/VS2, and numbers the repeat, V, V1, quiz and page groups as it goes.
 * checkTagEventData() then rewrites the finished list in place, moving repeat tags that sit right
 * after an opening tag and spacing events at least 200 ms apart. sendSetResult() ends every run,
 * sending the result code and list, then clearing the thread through end().
 */
package com.zalravan.hssb.student.standard.util;

import android.os.Handler;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.TagEventData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class TagConverter
{
    /**
     * Worker created by start(); end() interrupts it and sets this back to null.
     */
    private Thread mSetTagEventDataThread = null;

    private Handler mHandler = null;

    private String mTagFilePath = "";

    /**
     * Null until the worker begins parsing, and replaced by a new list on each parse. It is handed
     * to the Handler as the message object, and sendSetResult reports 101 while it is still null
     * or empty.
     */
    private ArrayList<TagEventData> mTagEventList = null;
    
    /**
     * Set by checkTagEventData when an opening tag is not directly followed by a closing or repeat
     * tag; sendSetResult then also sends message 5.
     */
    private boolean mIsTagWarning = false;

    /**
     * Only stores its arguments; no reading happens until start() is called.
     */
    public TagConverter(Handler handler, String tagFilePath)
    {
        mHandler = handler;
        mTagFilePath = tagFilePath;
    }

    /**
     * Returns at once; the parsed list arrives later on the Handler as message 12.
     */
    public void start()
    {
        mSetTagEventDataThread = new Thread("tagConverterThread") {
            @Override
            public void run()
            {
                // With no file, sendSetResult runs at once and reports whatever mTagEventList
                // already holds. That is null, and so 101, unless an earlier run on this instance
                // filled it.
                if (!new File(mTagFilePath).exists())
                {
                    // 태그 파일이 없을 경우
                    sendSetResult();
                } else
                {
                    BufferedReader reader = null;
                    try
                    {
                        String inputLine = "";
                        reader = new BufferedReader(new FileReader(mTagFilePath));

                        // Counts only kept events, so each new TagEventData gets its own position
                        // in mTagEventList as its index.
                        int eventIndex = 0;
                        int eventTime = 0;
                        String eventType = "";
                        // These hold the values for the event being built and are recomputed for
                        // each kept line.
                        int repeatIndex = -1;
                        int repeatStartTime = 0;
                        String eventTypeArg = "";

                        // 해당 태그 이벤트가 어떤 JV 블록에 포함되어있는지와,
                        // 몇번째 JV 블록인지에 대한 정보
                        int vIndex = -1;
                        int v1Index = -1;

                        // 몇번째 Q 태그에 대한 정보
                        int qIndex = -1;

                        // 몇번째 페이지인지에 대한 정보
                        int pageIndex = 0;

                        // vCount and v1Count start at 0, so the first V or V1 group gets index 0,
                        // while qCount starts at 1, so the first quiz tag gets qIndex 1.
                        int repeatCount = 0;
                        int vCount = 0;
                        int v1Count = 0;
                        int qCount = 1;

                        // isJContent and isVContent mark a J1..J2 or V1/VS1..V2/VS2 block whose
                        // inner lines are skipped. is1Content marks that some other opening tag
                        // containing 1 is still open, which stops PAGE tags from counting.
                        boolean isJContent = false;
                        boolean isVContent = false;
                        boolean is1Content = false;

                        // isStartRepeat stays true from R1 up to and including its R2;
                        // firstRepeatStartTime holds the R1 time until that R2 takes it.
                        boolean isStartRepeat = false;
                        int firstRepeatStartTime = 0;

                        mTagEventList = new ArrayList<TagEventData>();

                        while ((inputLine = reader.readLine()) != null)
                        {
                            inputLine = inputLine.trim();

                            // The first 12 characters of a trimmed line hold the time as
                            // HH:MM:SS.mmm and the event follows from the 14th; a line too short
                            // for both, such as a blank one, holds no event and is passed over.
                            if (inputLine.length() < 13)
                            {
                                continue;
                            }
                            // For example 01:02:03.450 splits into 01, 02 and 03.450, which the
                            // next lines read as hour, minute, and second with millisecond.
                            String[] timeStrArray = inputLine.substring(0, 12).split(":");
                            int hour = 0, min = 0, sec = 0, msec = 0;
                            if (timeStrArray.length > 0 && timeStrArray.length <= 3)
                            {
                                hour = Integer.valueOf(timeStrArray[0]);
                                min = Integer.valueOf(timeStrArray[1]);

                                String[] secMsecStrArray = timeStrArray[2].split("[.]");
                                String secStr = "";
                                String msecStr = "";
                                if (secMsecStrArray.length > 0 && secMsecStrArray.length <= 2)
                                {
                                    secStr = secMsecStrArray[0];
                                    msecStr = secMsecStrArray[1];
                                }

                                sec = Integer.valueOf(secStr);
                                msec = Integer.valueOf(msecStr);
                            }

                            // 01:02:03.450 gives 3600000 + 120000 + 3000 + 450 = 3723450 ms. A
                            // malformed number throws, which ends the whole parse in the catch
                            // below.
                            eventTime = (1000 * 60 * 60 * hour) + (1000 * 60 * min) + (1000 * sec) + msec;

                            // Index 12 is the separator after the stamp. The rest is split on tabs
                            // into the type (first field) and its argument (second field), and any
                            // later fields are ignored.
                            inputLine = inputLine.substring(13, inputLine.length()).trim();
                            String[] eventTypeArray = inputLine.split("\t");

                            if (eventTypeArray.length > 0)
                            {
                                eventType = eventTypeArray[0].trim();
                            } else
                            {
                                eventType = "";
                            }

                            if (1 < eventTypeArray.length)
                            {
                                eventTypeArg = eventTypeArray[1].trim();
                            } else
                            {
                                eventTypeArg = "";
                            }

                            // Only types that checkEventType ranks below END are kept; any other
                            // line is dropped without touching counters or eventIndex.
                            if (TagEventData.TAG_EVENT_TYPE_ENUM.checkEventType(eventType) < TagEventData.TAG_EVENT_TYPE_ENUM
                                    .checkEventType("END"))
                            {
                                // Closing tags clear their flags before the skip test, so the J2,
                                // V2 or VS2 line itself is recorded. J1, V1 and VS1 set theirs
                                // after it, so the opener is recorded too; only the lines between
                                // them are skipped.
                                if (eventType.equalsIgnoreCase("J2"))
                                {
                                    isJContent = false;
                                }

                                if (eventType.equalsIgnoreCase("V2") || eventType.equalsIgnoreCase("VS2"))
                                {
                                    isVContent = false;
                                }

                                // Any other type containing 2 closes is1Content, but R2, PAGE2 and
                                // LG2 do not. Likewise R1, PAGE1 and LG1 are left out when opening
                                // below.
                                if (eventType.contains("2") && (!eventType.equalsIgnoreCase("R2") && !eventType.equalsIgnoreCase("PAGE2") && !eventType.equalsIgnoreCase("LG2")))
                                {
                                    is1Content = false;
                                }

                                if (isJContent || isVContent)
                                {
                                    // Skipped lines leave every counter and eventIndex unchanged.
                                    continue;
                                }

                                if (eventType.equalsIgnoreCase("J1"))
                                {
                                    isJContent = true;
                                }

                                if (eventType.equalsIgnoreCase("V1") || eventType.equalsIgnoreCase("VS1"))
                                {
                                    isVContent = true;
                                }

                                if (eventType.contains("1") && (!eventType.equalsIgnoreCase("R1") && !eventType.equalsIgnoreCase("PAGE1") && !eventType.equalsIgnoreCase("LG1")))
                                {
                                    is1Content = true;
                                }

                                // Pages count only outside an open 1-tag. Events before the first
                                // counted PAGE0 or PAGE1 get page 0, and that PAGE tag itself gets
                                // 1.
                                if (!is1Content && (eventType.equalsIgnoreCase("PAGE0") || eventType.equalsIgnoreCase("PAGE1")))
                                {
                                    pageIndex++;
                                }

                                // The index is read before vCount is incremented below, so the
                                // first V or VS gets 0 and the second gets 1, while all other
                                // types get -1. The V1 and quiz cases follow the same
                                // read-then-increment order.
                                if (eventType.equalsIgnoreCase("V") || eventType.equalsIgnoreCase("VS"))
                                {
                                    vIndex = vCount;
                                } else
                                {
                                    vIndex = -1;
                                }

                                if (eventType.equalsIgnoreCase("V1") || eventType.equalsIgnoreCase("VS1"))
                                {
                                    v1Index = v1Count;
                                } else
                                {
                                    v1Index = -1;
                                }

                                if (eventType.equalsIgnoreCase("PQ0") ||
                                        eventType.equalsIgnoreCase("PQ1") ||
                                        eventType.equalsIgnoreCase("PA0") ||
                                        eventType.equalsIgnoreCase("PA1") ||
                                        eventType.equalsIgnoreCase("PI0") ||
                                        eventType.equalsIgnoreCase("PI1") ||
                                        eventType.equalsIgnoreCase("PT0") ||
                                        eventType.equalsIgnoreCase("PT1") ||
                                        eventType.equalsIgnoreCase("PR0") ||
                                        eventType.equalsIgnoreCase("PR1"))
                                {
                                    qIndex = qCount;
                                } else
                                {
                                    qIndex = -1;
                                }

                                // A second R1 before any R2 overwrites the stored start time.
                                if (eventType.equalsIgnoreCase("R1"))
                                {
                                    firstRepeatStartTime = eventTime;
                                    isStartRepeat = true;
                                }

                                // R2 태그에 R1 태그의 시작 시간을 넘겨준다.
                                if (eventType.equalsIgnoreCase("R2") && 0 < firstRepeatStartTime)
                                {
                                    // Passes on and clears the stored R1 time; an R2 with no
                                    // stored time above 0 gets 0 instead, as do all other types.
                                    repeatStartTime = firstRepeatStartTime;
                                    firstRepeatStartTime = 0;
                                } else
                                {
                                    repeatStartTime = 0;
                                }

                                // From R1 through its R2, every kept event, including both tags,
                                // shares repeatCount as its repeat index; all other events get -1.
                                if (isStartRepeat)
                                {
                                    repeatIndex = repeatCount;
                                } else
                                {
                                    repeatIndex = -1;
                                }

                                TagEventData eventData = new TagEventData(eventIndex, eventType, eventTime,
                                        eventTypeArg, repeatIndex, repeatStartTime, vIndex, v1Index, qIndex, pageIndex);

                                mTagEventList.add(eventData);

                                if (eventType.equalsIgnoreCase("V") || eventType.equalsIgnoreCase("VS"))
                                {
                                    vCount++;
                                }

                                if (eventType.equalsIgnoreCase("V1") || eventType.equalsIgnoreCase("VS1"))
                                {
                                    v1Count++;
                                }

                                if (eventType.equalsIgnoreCase("PQ0") ||
                                        eventType.equalsIgnoreCase("PQ1") ||
                                        eventType.equalsIgnoreCase("PA0") ||
                                        eventType.equalsIgnoreCase("PA1") ||
                                        eventType.equalsIgnoreCase("PI0") ||
                                        eventType.equalsIgnoreCase("PI1") ||
                                        eventType.equalsIgnoreCase("PT0") ||
                                        eventType.equalsIgnoreCase("PT1") ||
                                        eventType.equalsIgnoreCase("PR0") ||
                                        eventType.equalsIgnoreCase("PR1"))
                                {
                                    qCount++;
                                }

                                // Incrementing only after the R2 is recorded keeps the R2 in the
                                // same repeat group as its R1.
                                if (eventType.equalsIgnoreCase("R2"))
                                {
                                    isStartRepeat = false;
                                    repeatCount++;
                                }

                                eventIndex++;
                            }
                        }
                        
                        // Runs only when the whole file was read without an exception. After a
                        // failure, the partial list is still reported by the finally block,
                        // unadjusted.
                        checkTagEventData();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    } finally
                    {
                        if (reader != null)
                        {
                            try
                            {
                                reader.close();
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Reached on success and on failure alike, so once the file exists the
                        // Handler gets message 12 from this point.
                        sendSetResult();
                    }
                }
            }
        };
        mSetTagEventDataThread.start();
    }

    /**
     * sendSetResult calls this from the worker itself when a run finishes, so the reference is
     * cleared after each run.
     */
    public void end()
    {
        if (mSetTagEventDataThread != null)
        {
            mSetTagEventDataThread.interrupt();
            mSetTagEventDataThread = null;
        }
    }

    // 태그 이벤트 데이터의 유요성 검사 및 보정
    private void checkTagEventData()
    {
        // Set after a repeat tag is moved, and cleared when the first R2 at or after that point
        // gets fixedRepeatTime as its start time.
        boolean isFixedEventTime = false;    // 태그 보정이 적용되었는지
        int fixedRepeatTime = 0;         // 보정된 반복 태그의 시간

        // Walks the list once, comparing each element with the one after it; fixes written into
        // later elements are seen when the loop reaches them.
        for (int eventArrayIndex = 0; eventArrayIndex < mTagEventList.size(); eventArrayIndex++)
        {
            TagEventData tagData = mTagEventList.get(eventArrayIndex);
            String eventType = tagData.getEventType();
            String eventTypeArg = tagData.getEventTypeArg();
            int eventTime = tagData.getEventTime();
            int repeatStartTime = tagData.getRepeatStartTime();
            int qIndex = tagData.getQuizIndex();
        
            // Pair checks need a next element, so the last element only takes part in the R2 and
            // logging steps below.
            if (eventArrayIndex <= (mTagEventList.size() - 2))
            {
                TagEventData nextData = mTagEventList.get(eventArrayIndex + 1);
                String nextEventType = nextData.getEventType();
                String nextEventTypeArg = nextData.getEventTypeArg();
                int nextEventTime = nextData.getEventTime();
                int nextRepeatIndex = nextData.getRepeatIndex();
                int nextRepeatStartTime = nextData.getRepeatStartTime();
                int nextQIndex = nextData.getQuizIndex();
                
                // Any type containing 1 except R1 counts as an opening tag here. When the next
                // event is neither R1 nor R2 and does not contain 2, only the warning flag is set
                // and no data changes.
                if (eventType.contains("1") && !eventType.equalsIgnoreCase("R1"))
                {
                    if (!nextEventType.equalsIgnoreCase("R1") && !nextEventType.equalsIgnoreCase("R2"))
                    {
                        if (!nextEventType.contains("2"))
                        {
                            mIsTagWarning = true;
                        }
                    }
                
                    /* 여는 태그 바로 뒤에 반복 태그가 오면,
                     * 반복 태그를 앞 태그 또는 그 다음 태그와 자리를 바꿔 보정한다.
                     * */
                    else
                    {
                        // The move needs a third element; without one the repeat tag is left where
                        // it is.
                        if (eventArrayIndex <= (mTagEventList.size() - 3))
                        {
                            TagEventData temp = mTagEventList.get(eventArrayIndex + 2);
                            
                            String insertEventType = temp.getEventType();
                            String insertEventTypeArg = temp.getEventTypeArg();
                            int insertEventTime = temp.getEventTime();
                            int insertRepeatStartTime = temp.getRepeatStartTime();
                            int insertQIndex = temp.getQuizIndex();
                            
                            // Places the repeat tag on whichever side of the midpoint its time
                            // falls. With the opener at 10000 ms, R at 10100 and the third event
                            // at 12000, the midpoint is 11000, so R moves before the opener at
                            // 9800 ms; with R at 11500 it moves after the third event at 12200 ms.
                            if (nextEventTime <= (eventTime + insertEventTime) / 2) {
                            	fixedRepeatTime = eventTime - 200;
                            	if (fixedRepeatTime < 0) {
                            		fixedRepeatTime = 0;
                            	}
                            	// Elements keep their list positions and eventIndex, and only
                            	// their contents are rewritten. The opener's data moves into the
                            	// second slot with its original time and the repeat tag's repeat
                            	// index.
                            	tagData.fixEventData(nextEventType, fixedRepeatTime, nextEventTypeArg, nextRepeatIndex, nextRepeatStartTime, nextQIndex);
                            	nextData.fixEventData(eventType, eventTime, eventTypeArg, nextRepeatIndex, repeatStartTime, qIndex);
                            	Log.i("", "Fixed Rtag Index : " + (eventArrayIndex+1) + " -> " + (eventArrayIndex));
                            } else {
                            	// The third event's data moves into the middle slot with repeat
                            	// index -1, and the repeat tag takes the third slot.
                            	fixedRepeatTime = insertEventTime + 200;
                            	temp.fixEventData(nextEventType, fixedRepeatTime, nextEventTypeArg, nextRepeatIndex, nextRepeatStartTime, nextQIndex);
                            	nextData.fixEventData(insertEventType, insertEventTime, insertEventTypeArg, -1, insertRepeatStartTime, insertQIndex);
                            	Log.i("", "Fixed Rtag Index : " + (eventArrayIndex+1) + " -> " + (eventArrayIndex+2));
                            }
                            
                            isFixedEventTime = true;
                        }                           
                    }
                }
                
                {
                    // Forces each event to start at least 200 ms after the one before it: 5000
                    // followed by 5100 raises the second to 5200. The raised value is read again
                    // on the next pass, so one early time can push a run of later events forward.
                    int thisTagTime = tagData.getEventTime() + 200;
                    int nextTagTime = nextData.getEventTime();
                    if (thisTagTime > nextTagTime)
                    {
                        nextData.setEventTime(thisTagTime);
                        Log.i("", "Fixed Tag Index : " + (eventArrayIndex + 1));
                    }
                }
            }
            
            if (isFixedEventTime)
            {
                // eventType holds the type read at the top of this iteration, before any move made
                // in it.
                if (eventType.equalsIgnoreCase("R2"))
                {
                    // R1과 R2의 pair가 맞지 않아, fix 된 이후 맨처음 R2를 만나면 repeatStartTime을 수정시켜 준다.
                    tagData.setRepeatStartTime(fixedRepeatTime);
                    
                    isFixedEventTime = false;
                }
            }
            
            // Logs each element's values after its fixes only when the content test switch is on.
            if (ServiceCommon.IS_CONTENTS_TEST)
            {
                Log.i("", "eventIndex => " + tagData.getEventIndex() +
                        " eventTime => " + CommonUtil.convMsecToMinSecMsec(tagData.getEventTime()) +
                        " eventType => " + tagData.getEventType() +
                        " repeatIndex => " + tagData.getRepeatIndex() +
                        " repeatStartTime => " + CommonUtil.convMsecToMinSecMsec(tagData.getRepeatStartTime()) +
                        " eventTypeArg => " + tagData.getEventTypeArg());
            }
        }
    }

    private void sendSetResult()
    {
    	int result = 101; // 태그파일이 없거나, size가 없을경우 오류
    	if (mTagEventList != null) {
    		if (0 < mTagEventList.size()) {
    			result = 100; // 정상 동작 (SUCCESS)
    		}
    	}
        
        // Message 12 carries the code in arg1 and the list, possibly null, as obj. Empty message 5
        // follows only when checkTagEventData flagged a warning.
        mHandler.sendMessage(mHandler.obtainMessage(12, result, 0, mTagEventList));
        
        if (mIsTagWarning)
        {
            mHandler.sendEmptyMessage(5);
        }
        
        // Called from the worker, so this interrupts the current thread and drops the reference to
        // it.
        end();
    }
}
