CREATE TABLE IF NOT EXISTS userScheduleItems (
  name TEXT,
  date INTEGER,
  duration REAL,
  color INTEGER,
  notes TEXT,
  location TEXT,
  exhibitorServerId TEXT,
  scheduleServerId TEXT,
  serverId TEXT,
  synced INTEGER,
  isDeleted INTEGER,
  isFromServer INTEGER
);
CREATE TABLE IF NOT EXISTS userScheduleRatings (
  scheduleId TEXT,
  rating INTEGER,
  q1 INTEGER,
  q2 INTEGER,
  q3 INTEGER,
  q4 INTEGER,
  q5 INTEGER,
  comments TEXT
);
CREATE TABLE IF NOT EXISTS userExhibitorTags (
  exhibitorServerId TEXT,
  isDeleted INTEGER,
  hasVisited INTEGER,
  isFromServer INTEGER
);
CREATE TABLE IF NOT EXISTS userExhibitorVisits (
  exhibitorServerId TEXT,
  isDeleted INTEGER,
  isFromServer INTEGER
);
CREATE TABLE IF NOT EXISTS userAbstractTags (
  serverId TEXT,
  deleted INTEGER,
  isFromServer INTEGER
);
CREATE TABLE IF NOT EXISTS userAbstractVisits (
  serverId TEXT,
  deleted INTEGER
);
CREATE TABLE IF NOT EXISTS userProductBookmarks (
  serverId TEXT,
  isDeleted INTEGER
);
CREATE TABLE IF NOT EXISTS userPersonTags (
  name TEXT
);
CREATE TABLE IF NOT EXISTS userNotes (
  linkedId TEXT,
  noteType TEXT,
  notes TEXT,
  linkedName TEXT,
  synced INTEGER,
  date TEXT
);
CREATE TABLE IF NOT EXISTS userMapNotes (
  notes TEXT,
  date TEXT,
  placeId INTEGER,
  x REAL,
  y REAL
);
CREATE TABLE IF NOT EXISTS leads (
  badgeId TEXT UNIQUE,
  firstName TEXT,
  lastName TEXT,
  title TEXT,
  company TEXT,
  phone TEXT,
  email TEXT,
  date INTEGER,
  synced INTEGER
);
CREATE TABLE IF NOT EXISTS registrants (
  serverId TEXT,
  firstName TEXT,
  lastName TEXT,
  data TEXT
);
CREATE TABLE IF NOT EXISTS friends (
  firstName TEXT,
  lastName TEXT,
  company TEXT,
  title TEXT,
  phone TEXT,
  email TEXT,
  twitterProfile TEXT,
  status TEXT,
  serverId TEXT,
  profileThumbUrl TEXT,
  scheduleSharedByFriend INTEGER,
  shareSchedule INTEGER,
  facebookProfile TEXT,
  linkedinProfile TEXT,
  statusDate TEXT
);
CREATE TABLE IF NOT EXISTS friendCustomFields (
  friendId INTEGER,
  name TEXT,
  value TEXT
);
CREATE TABLE IF NOT EXISTS friendScheduleItems (
  friendId TEXT,
  name TEXT,
  duration REAL,
  date INTEGER,
  notes TEXT,
  location TEXT,
  exhibitorId TEXT,
  deleted INTEGER
);
CREATE TABLE IF NOT EXISTS userMessages (
  serverId TEXT,
  read INTEGER,
  subject TEXT,
  message TEXT,
  date INTEGER,
  fromAttendeeId TEXT,
  fromExhibitorId TEXT,
  meetingId TEXT
);
CREATE TABLE IF NOT EXISTS userReadAlerts (
  alertServerId TEXT,
  read INTEGER
);
CREATE TABLE IF NOT EXISTS triggeredBeaconAlerts (
  serverId TEXT,
  triggerDate INTEGER,
  read INTEGER
);
CREATE TABLE IF NOT EXISTS triggeredGeofencedAlerts (
  serverId TEXT,
  date INTEGER,
  read INTEGER
);
CREATE TABLE IF NOT EXISTS userDownloads (
  owningName TEXT,
  name TEXT,
  amountCompleted INTEGER,
  totalSize INTEGER,
  completed INTEGER,
  url TEXT,
  type TEXT,
  lastAttempt INTEGER,
  localPath TEXT,
  owningServerId TEXT,
  id TEXT,
  preloaded INTEGER
);
CREATE TABLE IF NOT EXISTS userPremiumDownloads (
  name TEXT,
  amountCompleted INTEGER,
  totalSize INTEGER,
  completed INTEGER,
  url TEXT,
  type TEXT,
  localPath TEXT,
  serverId TEXT,
  lastAttempt INTEGER
);
CREATE TABLE IF NOT EXISTS userPremiumDocuments (
  productId TEXT,
  orderId TEXT,
  purchaseState INTEGER,
  purchaseTime INTEGER
);
CREATE TABLE IF NOT EXISTS userDocumentBookmarks (
  serverId TEXT,
  isDeleted INTEGER
);
CREATE TABLE IF NOT EXISTS userFlaggedPhotos (
  url TEXT
);
CREATE TABLE IF NOT EXISTS userActions (
  action TEXT,
  objectId TEXT,
  subId TEXT,
  date INTEGER,
  duration INTEGER
);
CREATE TABLE IF NOT EXISTS userAssets (
  url TEXT,
  name TEXT
);
CREATE TABLE IF NOT EXISTS completedGoals (
  huntId TEXT,
  goalId INTEGER
);
CREATE TABLE IF NOT EXISTS meetings (
  serverId TEXT,
  name TEXT,
  topic TEXT,
  location TEXT,
  date TEXT,
  duration INTEGER,
  status TEXT,
  exhibitorServerId TEXT,
  attendeeId TEXT,
  synced INTEGER
);
CREATE TABLE IF NOT EXISTS meetingResponses (
  meetingId TEXT,
  response INTEGER,
  location TEXT,
  date TEXT,
  duration INTEGER,
  synced INTEGER
);
CREATE TABLE IF NOT EXISTS meetingComments (
  meetingServerId TEXT,
  attendeeId TEXT,
  text TEXT,
  date TEXT,
  synced INTEGER
);
CREATE TABLE IF NOT EXISTS meetingAttendees (
  meetingServerId TEXT,
  attendeeId TEXT,
  name TEXT,
  title TEXT,
  company TEXT,
  phone TEXT,
  email TEXT,
  pictureUrl TEXT,
  accepted INTEGER
);
CREATE TABLE IF NOT EXISTS survey_responses (
  surveyServerId TEXT,
  otherId TEXT,
  date INTEGER,
  synced INTEGER
);
CREATE TABLE IF NOT EXISTS survey_response_answers (
  surveyId INTEGER,
  questionId INTEGER,
  value TEXT,
  speakerId TEXT
);
