CREATE TABLE IF NOT EXISTS translations (
  type TEXT,
  itemId TEXT,
  fieldName TEXT,
  language TEXT,
  value TEXT
);
CREATE TABLE IF NOT EXISTS places (
  backgroundImage TEXT,
  backgroundImageScale REAL,
  offsetX REAL,
  offsetY REAL,
  width REAL,
  height REAL,
  serverId TEXT,
  name TEXT,
  equatorialCorrection REAL,
  scale REAL,
  locationTechnology TEXT,
  sortText TEXT,
  minZoomLevel REAL,
  maxZoomLevel REAL,
  contentType TEXT,
  type TEXT,
  latitude REAL,
  longitude REAL
);
CREATE TABLE IF NOT EXISTS placeWatermarks (
  x REAL,
  y REAL,
  width REAL,
  height REAL,
  opacity REAL,
  placeId INTEGER
);
CREATE TABLE IF NOT EXISTS placeWatermarkSponsors (
  watermarkId INTEGER,
  image TEXT,
  exhibitorServerId TEXT,
  actionUrl TEXT
);
CREATE TABLE IF NOT EXISTS placeWifiSignals (
  placeId INTEGER,
  bssid TEXT,
  x REAL,
  y REAL
);
CREATE TABLE IF NOT EXISTS booths (
  number TEXT,
  backgroundColor INTEGER,
  requiredCaption TEXT,
  fullCaption TEXT,
  boundsX REAL,
  boundsY REAL,
  boundsWidth REAL,
  boundsHeight REAL,
  captionX REAL,
  captionY REAL,
  captionWidth REAL,
  captionHeight REAL,
  isRectangular INTEGER,
  image TEXT,
  type TEXT,
  exhibitorId TEXT,
  serverId TEXT,
  placeId INTEGER,
  z INTEGER,
  actionUrl TEXT,
  subPlaceId INTEGER
);
CREATE TABLE IF NOT EXISTS boothCoordinates (
  boothId INTEGER,
  x REAL,
  y REAL,
  orderNumber INTEGER
);
CREATE TABLE IF NOT EXISTS boothExhibitors (
  boothId INTEGER,
  exhibitorId INTEGER
);
CREATE TABLE IF NOT EXISTS boothSchedules (
  boothId INTEGER,
  scheduleId INTEGER
);
CREATE TABLE IF NOT EXISTS routePoints (
  serverId TEXT,
  placeId TEXT,
  coordinateX REAL,
  coordinateY REAL,
  exitType TEXT
);
CREATE TABLE IF NOT EXISTS routeConnections (
  serverId TEXT,
  startPlaceId TEXT,
  endPlaceId TEXT,
  startPointId TEXT,
  endPointId TEXT,
  weight INTEGER,
  oneWay INTEGER
);
CREATE TABLE IF NOT EXISTS exhibitors (
  name TEXT,
  description TEXT,
  website TEXT,
  phone TEXT,
  logoURL TEXT,
  email TEXT,
  serverId TEXT,
  contactName TEXT,
  contactTitle TEXT,
  fax TEXT,
  meetingsApproved INTEGER,
  hideNameIfLogo INTEGER,
  address TEXT,
  city TEXT,
  state TEXT,
  zip TEXT,
  country TEXT,
  boothNumbers TEXT,
  score INTEGER,
  sort_text TEXT,
  alpha TEXT,
  rowColor INTEGER
);
CREATE TABLE IF NOT EXISTS exhibitorAttributes (
  exhibitorId INTEGER,
  name TEXT,
  value TEXT,
  visible INTEGER
);
CREATE TABLE IF NOT EXISTS exhibitorHandouts (
  permalink TEXT,
  name TEXT,
  serverId TEXT,
  type TEXT,
  exhibitorId INTEGER,
  holdUntil INTEGER,
  removeAfter INTEGER
);
CREATE TABLE IF NOT EXISTS exhibitorVideos (
  permalink TEXT,
  name TEXT,
  duration INTEGER,
  thumbnail TEXT,
  serverId TEXT,
  size INTEGER,
  format TEXT,
  exhibitorId INTEGER
);
CREATE TABLE IF NOT EXISTS exhibitorStaff (
  serverId TEXT,
  exhibitorId TEXT,
  meetingSlots TEXT
);
CREATE TABLE IF NOT EXISTS categories (
  name TEXT,
  serverId TEXT,
  parentId INTEGER,
  parentServerId TEXT,
  exhibitorCount INTEGER,
  lowerHierarchyTest INTEGER,
  upperHierarchyTest INTEGER
);
CREATE TABLE IF NOT EXISTS exhibitorCategories (
  exhibitorId INTEGER,
  categoryId INTEGER
);
CREATE TABLE IF NOT EXISTS categoryFeaturedExhibitors (
  categoryId INTEGER,
  exhibitorServerId TEXT
);
CREATE TABLE IF NOT EXISTS sessions (
  title TEXT,
  description TEXT,
  locationDescription TEXT,
  serverId TEXT,
  type TEXT,
  typeId INTEGER,
  questionsEnabled INTEGER,
  audienceResponseEnabled INTEGER
);
CREATE TABLE IF NOT EXISTS schedules (
  sessionId INTEGER,
  serverId TEXT,
  date INTEGER,
  duration INTEGER,
  locationDescription TEXT,
  rowColor INTEGER,
  parentServerId TEXT,
  unlisted INTEGER,
  exhibitorServerId TEXT,
  allowAddToSchedule INTEGER,
  sessionType TEXT
);
CREATE TABLE IF NOT EXISTS sessionHandouts (
  serverId TEXT,
  sessionId INTEGER,
  name TEXT,
  permalink TEXT
);
CREATE TABLE IF NOT EXISTS sessionPapers (
  sessionServerId TEXT,
  paperServerId TEXT
);
CREATE TABLE IF NOT EXISTS tracks (
  serverId TEXT,
  parentServerId TEXT,
  title TEXT,
  trackType TEXT,
  lowerHierarchyTest INTEGER,
  upperHierarchyTest INTEGER
);
CREATE TABLE IF NOT EXISTS trackSessions (
  trackId INTEGER,
  sessionId INTEGER
);
CREATE TABLE IF NOT EXISTS speakers (
  name TEXT,
  title TEXT,
  company TEXT,
  bio TEXT,
  serverId TEXT,
  picture TEXT,
  disclosures TEXT,
  sort_text TEXT
);
CREATE TABLE IF NOT EXISTS speakerTypes (
  speakerId INTEGER,
  type TEXT
);
CREATE TABLE IF NOT EXISTS speakerAttributes (
  speakerId INTEGER,
  name TEXT,
  value TEXT
);
CREATE TABLE IF NOT EXISTS scheduleSpeakers (
  scheduleId INTEGER,
  speakerId INTEGER,
  role TEXT
);
CREATE TABLE IF NOT EXISTS papers (
  name TEXT,
  body TEXT,
  datePublished INTEGER,
  serverId TEXT,
  truncated INTEGER,
  fullPaper TEXT,
  authors TEXT,
  fullPaperIsDownload INTEGER,
  number TEXT,
  paperType TEXT COLLATE NOCASE,
  bodyCRC32 TEXT,
  category TEXT,
  subcategory TEXT,
  embargoDate INTEGER,
  embargoType TEXT,
  sortText TEXT,
  keywords TEXT
);
CREATE TABLE IF NOT EXISTS paperAuthors (
  paperId INTEGER,
  speakerId INTEGER
);
CREATE TABLE IF NOT EXISTS people (
  name TEXT,
  title TEXT,
  company TEXT,
  bio TEXT,
  address1 TEXT,
  address2 TEXT,
  city TEXT,
  state TEXT,
  zip TEXT,
  country TEXT,
  email TEXT,
  phone TEXT,
  photoUrl TEXT,
  attendee_id TEXT,
  serverId TEXT,
  twitter TEXT,
  facebook TEXT,
  linkedin TEXT,
  sortText TEXT,
  hide INTEGER
);
CREATE TABLE IF NOT EXISTS personAttributes (
  personId INTEGER,
  name TEXT,
  value TEXT
);
CREATE TABLE IF NOT EXISTS peopleGroups (
  personId INTEGER,
  groupName TEXT
);
CREATE TABLE IF NOT EXISTS products (
  name TEXT,
  description TEXT,
  image_url TEXT,
  exhibitorId INTEGER,
  serverId TEXT
);
CREATE TABLE IF NOT EXISTS productCategories (
  productId INTEGER,
  level1 TEXT,
  level2 TEXT,
  level3 TEXT
);
CREATE TABLE IF NOT EXISTS productHandouts (
  productId INTEGER,
  title TEXT,
  description TEXT,
  url TEXT
);
CREATE TABLE IF NOT EXISTS productPictures (
  productId INTEGER,
  title TEXT,
  caption TEXT,
  url TEXT,
  thumbnail TEXT,
  main INTEGER
);
CREATE TABLE IF NOT EXISTS productVideos (
  productId INTEGER,
  title TEXT,
  caption TEXT,
  url TEXT,
  thumbnail TEXT
);
CREATE TABLE IF NOT EXISTS localPlaces (
  name TEXT,
  description TEXT,
  website TEXT,
  address TEXT,
  latitude REAL,
  longitude REAL,
  serverId TEXT,
  phone TEXT,
  type TEXT,
  subtype TEXT
);
CREATE TABLE IF NOT EXISTS documents (
  name TEXT,
  url TEXT,
  type TEXT,
  serverId TEXT
);
CREATE TABLE IF NOT EXISTS documentCategories (
  documentId INTEGER,
  level1 TEXT,
  level2 TEXT,
  level3 TEXT
);
CREATE TABLE IF NOT EXISTS premiumDocuments (
  serverId TEXT,
  name TEXT,
  price TEXT,
  date INTEGER,
  pageCount INTEGER,
  thumbnailUrl TEXT,
  resourceName TEXT,
  webUrl TEXT,
  description TEXT
);
CREATE TABLE IF NOT EXISTS pressItems (
  name TEXT,
  url TEXT,
  date INTEGER,
  serverId TEXT
);
CREATE TABLE IF NOT EXISTS newsItems (
  feedName TEXT,
  title TEXT,
  date INTEGER,
  permalink TEXT
);
CREATE TABLE IF NOT EXISTS videos (
  title TEXT,
  summary TEXT,
  thumbnail TEXT,
  date INTEGER,
  externalId TEXT,
  serverId TEXT
);
CREATE TABLE IF NOT EXISTS videoFormats (
  videoId TEXT,
  type TEXT,
  url TEXT
);
CREATE TABLE IF NOT EXISTS books (
  name TEXT,
  imageUrl TEXT,
  description TEXT,
  type TEXT,
  serverId TEXT,
  sortText TEXT
);
CREATE TABLE IF NOT EXISTS bookLinks (
  bookId INTEGER,
  name TEXT,
  url TEXT,
  price TEXT
);
CREATE TABLE IF NOT EXISTS conferenceAlerts (
  status TEXT,
  date INTEGER,
  serverId TEXT,
  description TEXT,
  fromExhibitorId INTEGER,
  filter INTEGER,
  android INTEGER
);
CREATE TABLE IF NOT EXISTS geofencedAlerts (
  title TEXT,
  serverId TEXT,
  placeServerId TEXT,
  recurring INTEGER,
  description TEXT,
  approved INTEGER
);
CREATE TABLE IF NOT EXISTS surveys (
  name TEXT,
  intro TEXT,
  serverId TEXT,
  parentId TEXT
);
CREATE TABLE IF NOT EXISTS surveyQuestions (
  question TEXT,
  answerType TEXT,
  questionIndex INTEGER,
  instructionsText TEXT,
  surveyId INTEGER
);
CREATE TABLE IF NOT EXISTS surveyQuestionChoices (
  surveyQuestionId INTEGER,
  choice TEXT,
  choiceIndex INTEGER
);
CREATE TABLE IF NOT EXISTS treasureHunts (
  serverId TEXT,
  name TEXT,
  template TEXT,
  pointsRequired INTEGER
);
CREATE TABLE IF NOT EXISTS treasureHuntGoals (
  treasureHuntId INTEGER,
  name TEXT,
  exhibitorId TEXT,
  link TEXT,
  description TEXT,
  points INTEGER,
  code TEXT
);
CREATE TABLE IF NOT EXISTS ads (
  serverId TEXT,
  type TEXT,
  vendor TEXT,
  live INTEGER,
  bannerImageURL TEXT,
  landingPageURL TEXT,
  action TEXT,
  exhibitorId TEXT
);
CREATE TABLE IF NOT EXISTS adRects (
  adId INTEGER,
  x INTEGER,
  y INTEGER,
  width INTEGER,
  height INTEGER,
  action TEXT
);
CREATE TABLE IF NOT EXISTS guidedTours (
  serverId TEXT,
  name TEXT,
  description TEXT,
  imageUrl TEXT,
  premium INTEGER,
  productId TEXT,
  price TEXT,
  sortOrder INTEGER
);
CREATE TABLE IF NOT EXISTS guidedTourStops (
  tourId TEXT,
  stopNumber INTEGER,
  name TEXT,
  description TEXT,
  exhibitorId TEXT,
  boothId TEXT
);
CREATE TABLE IF NOT EXISTS guidedTourStopAssets (
  stopId INTEGER,
  imageUrl TEXT,
  audioUrl TEXT
);
CREATE TABLE IF NOT EXISTS screens (
  name TEXT,
  json TEXT
);
CREATE TABLE IF NOT EXISTS twitterPosts (
  fromUserProfileImageUrl TEXT,
  date INTEGER
);
CREATE TABLE IF NOT EXISTS beaconAlerts (
  serverId TEXT,
  beaconServerId TEXT,
  title TEXT,
  subject TEXT,
  description TEXT,
  actionUrl TEXT,
  triggerDistance REAL,
  startTime INTEGER,
  endTime INTEGER,
  minutesLong INTEGER,
  repeatDuration INTEGER,
  exhibitorId TEXT,
  externalId TEXT,
  groupName TEXT,
  extendedAttributes TEXT,
  rev INTEGER,
  version INTEGER,
  deleted INTEGER
);
